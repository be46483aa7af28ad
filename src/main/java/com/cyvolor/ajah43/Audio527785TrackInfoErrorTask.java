package com.cyvolor.ajah43;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio527785TrackInfoErrorTask implements Runnable {
    final Audio527785 this$0;

    Audio527785TrackInfoErrorTask(Audio527785 audio527785) {
        this.this$0 = audio527785;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

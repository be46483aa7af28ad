package com.cyvolor.ajah43;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched. It closes dialog 3 and shows a message.
 */
final class Audio528259TrackInfoErrorTask implements Runnable {
    final /* synthetic */ Audio528259 this$0;

    Audio528259TrackInfoErrorTask(Audio528259 audio528259) {
        this.this$0 = audio528259;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

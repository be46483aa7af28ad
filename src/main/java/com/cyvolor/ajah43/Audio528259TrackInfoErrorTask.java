/*
 * Runs on behalf of the owning activity: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.cyvolor.ajah43;

import android.widget.Toast;

final class Audio528259TrackInfoErrorTask implements Runnable {
    final Audio528259 owner;

    Audio528259TrackInfoErrorTask(Audio528259 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that dismisses the owner's getting-track-info dialog and then shows a long toast saying
 * the track info could not be obtained.
 */
package com.cyvolor.ajah43;

import android.widget.Toast;

final class Audio527787TrackInfoErrorTask implements Runnable {
    final Audio527787 owner;

    Audio527787TrackInfoErrorTask(Audio527787 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio527787.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

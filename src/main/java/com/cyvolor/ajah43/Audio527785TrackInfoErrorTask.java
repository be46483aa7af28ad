/*
 * Runnable that dismisses the owner's getting-info dialog and then shows a long toast saying the
 * track info could not be obtained.
 */
package com.cyvolor.ajah43;

import android.widget.Toast;

final class Audio527785TrackInfoErrorTask implements Runnable {
    final Audio527785 owner;

    Audio527785TrackInfoErrorTask(Audio527785 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio527785.DIALOG_GETTING_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes the owner's getting-info dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.cyvolor.ajah43;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Audio528243 owner;

    TrackInfoFailedTask(Audio528243 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio528243.DIALOG_GETTING_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

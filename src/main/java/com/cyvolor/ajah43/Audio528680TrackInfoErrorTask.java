/*
 * Closes the owner's progress dialog and shows a long toast that track info is unavailable; no
 * info field is touched.
 */
package com.cyvolor.ajah43;

import android.widget.Toast;

final class Audio528680TrackInfoErrorTask implements Runnable {

	final Audio528680 owner;
	
	Audio528680TrackInfoErrorTask(Audio528680 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio528680.DIALOG_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

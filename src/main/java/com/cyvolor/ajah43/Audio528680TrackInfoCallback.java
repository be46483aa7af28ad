/*
 * Runs when a track's tags have been read: fills the owner's track info fields from the item and
 * the tags, then swaps the progress dialog for the track info dialog.
 */
package com.cyvolor.ajah43;

final class Audio528680TrackInfoCallback implements InfoCallback {
	
	final Audio528680 owner;
	final AudioItem item;
	
	Audio528680TrackInfoCallback(Audio528680 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(Audio528680.DIALOG_PROGRESS);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfoItem();
		owner.showDialog(Audio528680.DIALOG_TRACK_INFO);
	}
}

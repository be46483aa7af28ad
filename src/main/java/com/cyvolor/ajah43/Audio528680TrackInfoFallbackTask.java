/*
 * Shows the track info dialog from the item's title and description alone, with artist, album,
 * year and shoutcast left empty.
 */
package com.cyvolor.ajah43;

final class Audio528680TrackInfoFallbackTask implements Runnable {

	final Audio528680 owner;
	final AudioItem item;
	
	Audio528680TrackInfoFallbackTask(Audio528680 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio528680.DIALOG_PROGRESS);
		// The pending lookup and its item are dropped, as this result replaces them.
		owner.clearTrackInfoTask();
		owner.clearPendingTrackInfoItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio528680.DIALOG_TRACK_INFO);
	}
}

/*
 * Fills the activity's track info fields from the item's own title and description. It closes
 * dialog 3, clears the pending task and item, blanks the artist, album, year and shoutcast fields,
 * then opens dialog 2.
 */
package com.cyvolor.ajah43;

final class TrackInfoFallbackTask implements Runnable {
	final Audio528688 outer;
	final AudioItem item;

	TrackInfoFallbackTask(Audio528688 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.clearPendingTrackInfoItem();		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

/*
 * Copies fetched track info for one item into the activity's fields, then opens dialog 2. Title
 * and description always come from the item. Artist, album and year come from the result, or are
 * empty strings when it is null.
 */
package com.cyvolor.ajah43;

final class TrackInfoReadyCallback implements InfoCallback {
	final Audio528688 outer;
	final AudioItem item;

	TrackInfoReadyCallback(Audio528688 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearPendingTrackInfoItem();
		outer.showDialog(2);
	}
}

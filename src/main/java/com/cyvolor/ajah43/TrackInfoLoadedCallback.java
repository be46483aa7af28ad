/*
 * Closes the getting-info dialog and clears the owner's task. It then fills the owner's track-info
 * fields from a lookup result for one item and opens the track-info dialog.
 */
package com.cyvolor.ajah43;

final class TrackInfoLoadedCallback implements InfoCallback {
    final Audio528243   owner;
    final AudioItem     item;

    TrackInfoLoadedCallback(Audio528243 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null trackInfo blanks artist, album and year so values from an earlier track are not
     * shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio528243.DIALOG_GETTING_INFO);
        owner.clearTrackInfoTask();

        owner.trackInfoTitle = item.title;
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank here. Title and description always come from the
        // item, not from trackInfo.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackInfoItem();
        owner.showDialog(Audio528243.DIALOG_TRACK_INFO);
    }
}

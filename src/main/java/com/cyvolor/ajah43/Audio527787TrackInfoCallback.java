/*
 * Handles the track info answer for one item on the owner activity. It dismisses the
 * getting-track-info dialog, drops the finished task, copies the title and description from the
 * item and the artist, album and year from the answer, then opens the track info dialog.
 */
package com.cyvolor.ajah43;

final class Audio527787TrackInfoCallback implements InfoCallback {
    final Audio527787 owner;
    final AudioItem item;

    Audio527787TrackInfoCallback(Audio527787 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(Audio527787.DIALOG_GETTING_TRACK_INFO);
        this.owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = this.item.title;
        // A null answer sets artist, album and year to empty strings, so no values from an earlier
        // item stay in those fields.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        // The pending item is cleared once the fields are set, just before the dialog shows.
        this.owner.clearPendingTrackInfoItem();
        this.owner.showDialog(Audio527787.DIALOG_TRACK_INFO);
    }
}

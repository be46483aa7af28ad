package com.cyvolor.ajah43;

/**
 * Fills the track info fields from the item and the fetched TrackInfo, then shows dialog 2.
 */
final class Audio527785TrackInfoCallback implements InfoCallback {
    final Audio527785 this$0;
    final AudioItem val$item;

    Audio527785TrackInfoCallback(Audio527785 audio527785, AudioItem audioitem) {
        this.this$0 = audio527785;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed first so that it is gone before dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        // The pending item is cleared once the fields are set, just before the dialog shows.
        this.this$0.clearPendingTrackInfoItem();
        this.this$0.showDialog(2);
    }
}

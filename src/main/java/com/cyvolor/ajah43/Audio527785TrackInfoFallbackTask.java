package com.cyvolor.ajah43;

/**
 * Shows track info built only from the item, with artist, album and year left blank.
 */
final class Audio527785TrackInfoFallbackTask implements Runnable {
    final Audio527785 this$0;
    final AudioItem val$item;

    Audio527785TrackInfoFallbackTask(Audio527785 audio527785, AudioItem audioitem) {
        this.this$0 = audio527785;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        // Here the dialog is prepared before the fields are filled in.
        this.this$0.clearPendingTrackInfoItem();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

package com.cyvolor.ajah43;

final class TrackInfoReadyTask implements Runnable {
    final Audio528243   owner;
    final AudioItem     item;

    TrackInfoReadyTask(Audio528243 in, AudioItem itm) {
        this.owner = in;
        this.item = itm;
    }

    /**
     * Same as TrackInfoLoadedCallback with no metadata. Every field except title and description
     * is blanked so earlier values are not shown.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}

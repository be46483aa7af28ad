/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast blanked. Before that it closes the getting-info dialog and clears the
 * owner's task and pending item.
 */
package com.cyvolor.ajah43;

final class TrackInfoReadyTask implements Runnable {
    final Audio528243   owner;
    final AudioItem     item;

    TrackInfoReadyTask(Audio528243 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio528243.DIALOG_GETTING_INFO);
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
        owner.showDialog(Audio528243.DIALOG_TRACK_INFO);
    }
}

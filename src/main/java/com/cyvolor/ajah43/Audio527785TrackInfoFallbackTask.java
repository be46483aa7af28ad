/*
 * Runnable that opens the track info dialog using only what the item itself holds, its title and
 * description. It first dismisses the getting-info dialog and drops the task, then sets artist,
 * album, year and trackInfoShoutcast to empty strings.
 */
package com.cyvolor.ajah43;

final class Audio527785TrackInfoFallbackTask implements Runnable {
    final Audio527785 owner;
    final AudioItem item;

    Audio527785TrackInfoFallbackTask(Audio527785 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio527785.DIALOG_GETTING_INFO);
        this.owner.clearTrackInfoTask();
        // Here the pending item is cleared before the fields are filled in.
        this.owner.clearPendingTrackInfoItem();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio527785.DIALOG_TRACK_INFO);
    }
}

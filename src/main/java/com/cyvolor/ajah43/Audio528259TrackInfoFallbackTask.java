package com.cyvolor.ajah43;

/**
 * Shows the track info dialog using only the item's title and description. Artist, album,
 * year and shoutcast are left empty.
 */
final class Audio528259TrackInfoFallbackTask implements Runnable {
    final Audio528259 owner;
    final AudioItem item;

    Audio528259TrackInfoFallbackTask(Audio528259 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

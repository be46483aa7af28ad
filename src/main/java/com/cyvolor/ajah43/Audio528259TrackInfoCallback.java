package com.cyvolor.ajah43;

/**
 * Shows the track info dialog for an item once the info arrives. Title and description
 * come from the item; artist, album and year come from info, or are empty strings when
 * info is null.
 */
final class Audio528259TrackInfoCallback implements InfoCallback {
    final Audio528259 owner;
    final AudioItem item;

    Audio528259TrackInfoCallback(Audio528259 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackTitle = this.item.title;
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
    }
}

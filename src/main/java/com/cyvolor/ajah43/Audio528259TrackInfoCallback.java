package com.cyvolor.ajah43;

/**
 * Shows the track info dialog for a search result once the info arrives. Title and description
 * come from the search result; artist, album and year come from info, or are empty strings when
 * info is null.
 */
final class Audio528259TrackInfoCallback implements InfoCallback {
    final /* synthetic */ Audio528259 this$0;
    final /* synthetic */ AudioItem val$searchResults;

    Audio528259TrackInfoCallback(Audio528259 audio528259, AudioItem searchResults) {
        this.this$0 = audio528259;
        this.val$searchResults = searchResults;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackTitle = this.val$searchResults.title;
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$searchResults.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}

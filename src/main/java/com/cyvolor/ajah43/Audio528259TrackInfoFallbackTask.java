package com.cyvolor.ajah43;

/**
 * Shows the track info dialog using only the search result's title and description. Artist, album,
 * year and shoutcast are left empty.
 */
final class Audio528259TrackInfoFallbackTask implements Runnable {
    final /* synthetic */ Audio528259 this$0;
    final /* synthetic */ AudioItem val$searchResults;

    Audio528259TrackInfoFallbackTask(Audio528259 audio528259, AudioItem searchResults) {
        this.this$0 = audio528259;
        this.val$searchResults = searchResults;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackTitle = this.val$searchResults.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$searchResults.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

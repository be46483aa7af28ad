package com.cyvolor.ajah43;

/**
 * Shows the track info dialog using only the search result's title and description. Artist, album,
 * year and shoutcast are left empty.
 */
final class Audio528259$18 implements Runnable {
    final /* synthetic */ Audio528259 this$0;
    final /* synthetic */ AudioItem val$searchResults;

    Audio528259$18(Audio528259 audio528259, AudioItem searchResults) {
        this.this$0 = audio528259;
        this.val$searchResults = searchResults;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio528259.access$5300(this.this$0);
        Audio528259.access$5500(this.this$0);
        this.this$0.track_title = this.val$searchResults.title;
        this.this$0.track_artist = "";
        this.this$0.track_album = "";
        this.this$0.track_year = "";
        this.this$0.track_shoutcast = "";
        this.this$0.track_description = this.val$searchResults.description;
        Audio528259.access$5100(this.this$0);
        this.this$0.showing_track_info = true;
        this.this$0.showDialog(2);
    }
}

package com.cyvolor.ajah43;

/**
 * Shows the track info dialog for a search result once the info arrives. Title and description
 * come from the search result; artist, album and year come from info, or are empty strings when
 * info is null.
 */
final class Audio528259$17 implements TrackInfoListener {
    final /* synthetic */ Audio528259 this$0;
    final /* synthetic */ AudioItem val$searchResults;

    Audio528259$17(Audio528259 audio528259, AudioItem searchResults) {
        this.this$0 = audio528259;
        this.val$searchResults = searchResults;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio528259.access$5300(this.this$0);
        this.this$0.track_title = this.val$searchResults.title;
        if (info != null) {
            this.this$0.track_artist = info.artist;
            this.this$0.track_album = info.album;
            this.this$0.track_year = info.year;
        } else {
            this.this$0.track_artist = "";
            this.this$0.track_album = "";
            this.this$0.track_year = "";
        }
        this.this$0.track_shoutcast = "";
        this.this$0.track_description = this.val$searchResults.description;
        Audio528259.access$5100(this.this$0);
        this.this$0.showing_track_info = true;
        Audio528259.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}

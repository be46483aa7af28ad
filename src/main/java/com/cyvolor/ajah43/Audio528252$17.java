package com.cyvolor.ajah43;

final class Audio528252$17 implements InfoCallback {
    final Audio528252 this$0;
    final AudioItem item;
    Audio528252$17(
        Audio528252 outer, 
        AudioItem audioitem)
    {
        this$0 = outer;
        item = audioitem;
        
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 and clears old values before filling new ones. A null trackinfo blanks
        // artist, album and year so the previous track's details never show. Dialog 2 opens only
        // after the views are updated.
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.clearPendingTrackInfoItem();
        this$0.showDialog(2);
    }
}

package com.cyvolor.ajah43;

final class Audio528252$18 implements Runnable {
    final Audio528252 this$0;
    final AudioItem item;
    Audio528252$18(
        Audio528252 outer, 
        AudioItem audioitem)
    {
        this$0 = outer;
        item = audioitem;
        
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Artist, album, year and
        // shoutcast are always blank on this path.
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearPendingTrackInfoItem();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

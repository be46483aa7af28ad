package com.cyvolor.ajah43;

final class Audio528252$16 implements StreamInfoTask.ItemCallback {
    final Audio528252 this$0;
    final AudioItem item;
    Audio528252$16(
        Audio528252 outer, 
        AudioItem audioitem)
    {
        this$0 = outer;
        item = audioitem;
        
    }


    @Override
    public final void onLoaded(AudioLoadResult audioloadresult) {
        Audio528252.showTrackInfo(this$0, item, audioloadresult);
    }


    @Override
    public final void onError(String badhtml, int errorcode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadUrl. Any other failure is
        // ignored.
        if(errorcode != -3 && errorcode != -1)
			return;
		this$0.lastBadUrl = badhtml;
    }
}

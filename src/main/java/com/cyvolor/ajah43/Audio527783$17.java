package com.cyvolor.ajah43;

final class Audio527783$17 implements InfoCallback {
	Audio527783$17(Audio527783 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed first. Dialog 2 is shown only after every info field is filled and
		// infoReady is set.
		this$0.removeDialog(3);
		Audio527783.access$5300(this$0);
		this$0.infoName = val$a.title;
		if (info != null) {
			this$0.infoTitle = info.title;
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
		} else {
			// Null info blanks the tags so values from an earlier track are not shown.
			this$0.infoTitle = "";
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$a.description;
		Audio527783.access$5100(this$0);
		this$0.infoReady = true;
		Audio527783.access$5500(this$0);
		this$0.showDialog(2);
	}
	
	final Audio527783 this$0;
	final AudioItem val$a;
}

package com.cyvolor.ajah43;

/**
 * Fallback that shows dialog 2 with only the item's name and path. Every tag field is blank.
 */
final class Audio527783$18 implements Runnable {
	Audio527783$18(Audio527783 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio527783.access$5300(this$0);
		Audio527783.access$5500(this$0);
		this$0.infoName = val$a.title;
		this$0.infoTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoPath = val$a.description;
		Audio527783.access$5100(this$0);
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
	
	final Audio527783 this$0;
	final AudioItem val$a;
}

package com.cyvolor.ajah43;

final class Audio527783$16 implements StreamInfoTask.ItemCallback {
	Audio527783$16(Audio527783 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}
	
	@Override
	public final void onLoaded(AudioLoadResult result) {
		Audio527783.access$3300(this$0, val$a, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message. Other error codes are dropped silently.
		if (code == -3 || code == -1) this$0.lastBadUrl = message;
	}
	
	final Audio527783 this$0;
	final AudioItem val$a;
}

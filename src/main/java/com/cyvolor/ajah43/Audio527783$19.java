package com.cyvolor.ajah43;

import android.widget.Toast;

final class Audio527783$19 implements Runnable {
	Audio527783$19(Audio527783 audio) {
		this$0 = audio;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Closes dialog 3 and shows a long toast (duration 1).
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audio527783 this$0;
}

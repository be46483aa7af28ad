package com.cyvolor.ajah43;

/** Listener for stream status lookups: passes a result on to the activity and
 *  remembers the text returned with an error code of -3 or -1.
 */
final class Audio528680StreamInfoCallback implements StreamInfoTask.ItemCallback {
	
	final Audio528680 owner;
	final AudioItem item;
	
	Audio528680StreamInfoCallback(Audio528680 this$0, AudioItem item) {
		this.owner = this$0;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioLoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}
	
	@Override
	public final void onError(String result, int flags) {
		// Only codes -3 and -1 keep the returned text. Other errors are dropped, and nothing
		// reaches the owner.
		if ( flags == -3 || flags == -1) {
			owner.lastBadUrl = result;
		}
	}
}

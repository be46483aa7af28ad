package com.cyvolor.ajah43;

/** Listener for stream status lookups: passes a result on to the activity and
 *  remembers the stream URI of a lookup that failed with one of the two codes below.
 */
final class Audio528680StreamInfoCallback implements StreamInfoTask.ItemCallback {
	
	final Audio528680 owner;
	final AudioItem item;
	
	Audio528680StreamInfoCallback(Audio528680 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioLoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}
	
	@Override
	public final void onError(String uri, int code) {
		// Only these two codes keep the URI. Other errors are dropped, and nothing
		// reaches the owner.
		if ( code == StreamInfoTask.ERROR_NO_STATUS_PAGE || code == StreamInfoTask.ERROR_UNPARSABLE) {
			owner.lastBadUrl = uri;
		}
	}
}

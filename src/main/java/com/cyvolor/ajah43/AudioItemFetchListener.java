package com.cyvolor.ajah43;

/**
 * Bound to one item, so the fetched stream status is shown for that item.
 */
final class AudioItemFetchListener implements StreamInfoTask.ItemCallback {
	final Audio528688 outer;
	final AudioItem item;

	AudioItemFetchListener(Audio528688 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioLoadResult result) {
		outer.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String uri, int status) {
		// Only these two statuses keep the URI on the outer object. Other errors drop it.
		if (status == StreamInfoTask.ERROR_NO_STATUS_PAGE || status == StreamInfoTask.ERROR_UNPARSABLE)
			outer.lastBadUrl = uri;
	}
}

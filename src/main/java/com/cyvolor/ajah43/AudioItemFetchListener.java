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
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the html on the outer object. Other errors drop it.
		if (status == -3 || status == -1)
			outer.lastBadUrl = html;
	}
}

/*
 * Receives the outcome of a stream info lookup for one item. A successful load hands the item and
 * result to the owner's showTrackInfo, and only the no-status-page and unparsable error codes
 * record the failing URI on the owner.
 */
package com.cyvolor.ajah43;

final class Audio527785StreamInfoCallback implements StreamInfoTask.ItemCallback {
    final Audio527785 owner;
    final AudioItem item;

    Audio527785StreamInfoCallback(Audio527785 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioLoadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        if (StreamInfoTask.ERROR_NO_STATUS_PAGE != code && StreamInfoTask.ERROR_UNPARSABLE != code) {
            return;
        }
        // Keeps the failing stream URI on the activity for later use.
        owner.lastBadUrl = uri;
    }
}

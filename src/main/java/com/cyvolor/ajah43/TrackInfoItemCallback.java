/*
 * Forwards stream-info results for one item to its owner: a load shows track info, and some errors
 * record the failing URL.
 */
package com.cyvolor.ajah43;

final class TrackInfoItemCallback implements StreamInfoTask.ItemCallback {
    final Audio528243  owner;
    final AudioItem    item;

    TrackInfoItemCallback(Audio528243 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioLoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String lastUrl, int errorType) {
        // Only ERROR_NO_STATUS_PAGE and ERROR_UNPARSABLE store lastUrl in lastBadUrl; any other
        // error type changes nothing.
        switch (errorType) {
            case StreamInfoTask.ERROR_NO_STATUS_PAGE:
            case StreamInfoTask.ERROR_UNPARSABLE: {
                owner.lastBadUrl = lastUrl;
                break;
            }
            default: break;
        }
    }
}

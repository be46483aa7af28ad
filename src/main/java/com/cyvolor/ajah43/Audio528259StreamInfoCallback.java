package com.cyvolor.ajah43;

/**
 * Callback for a stream status lookup. The loaded status goes to the owning activity,
 * and the failing stream URI is kept only for the two codes below.
 */
final class Audio528259StreamInfoCallback implements StreamInfoTask.ItemCallback {
    final Audio528259 owner;
    final AudioItem item;

    Audio528259StreamInfoCallback(Audio528259 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioLoadResult details) {
        this.owner.showTrackInfo(this.item, details);
    }

    @Override
    public final void onError(String uri, int code) {
        if (code == StreamInfoTask.ERROR_NO_STATUS_PAGE || code == StreamInfoTask.ERROR_UNPARSABLE) {
            this.owner.lastBadUrl = uri;
        }
    }
}

package com.cyvolor.ajah43;

/**
 * Callback for a stream status lookup. The loaded status goes to the owning activity,
 * and a failure message is kept only for the two codes below.
 */
final class Audio528259StreamInfoCallback implements StreamInfoTask.ItemCallback {
    final /* synthetic */ Audio528259 this$0;
    final /* synthetic */ AudioItem val$searchResults;

    Audio528259StreamInfoCallback(Audio528259 audio528259, AudioItem searchResults) {
        this.this$0 = audio528259;
        this.val$searchResults = searchResults;
    }

    @Override
    public final void onLoaded(AudioLoadResult details) {
        this.this$0.showTrackInfo(this.val$searchResults, details);
    }

    @Override
    public final void onError(String str, int i) {
        // Keep the message only for error codes -3 and -1.
        if (i == -3 || i == -1) {
            this.this$0.lastBadUrl = str;
        }
    }
}

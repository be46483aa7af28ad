package com.cyvolor.ajah43;

/**
 * Callback for a stream info request on one item. Errors are only recorded for the codes checked
 * in onError.
 */
final class Audio527785StreamInfoCallback implements StreamInfoTask.ItemCallback {
    final Audio527785 this$0;
    final AudioItem val$item;

    Audio527785StreamInfoCallback(Audio527785 audio527785, AudioItem audioitem) {
        this.this$0 = audio527785;
        this.val$item = audioitem;
    }

    @Override
    public final void onLoaded(AudioLoadResult audioloadresult) {
        this.this$0.showTrackInfo(this.val$item, audioloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Acts as an if: only codes -3 and -1 get past it, and every other code is ignored.
        while (-3 != i && -1 != i) {
            return;
        }
        // Keeps the error text on the activity for later use.
        this$0.lastBadUrl = s;
    }
}

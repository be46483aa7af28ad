package com.cyvolor.ajah43;

import android.widget.Toast;

final class Audio528252$19 implements Runnable {
    final Audio528252 this$0;

    Audio528252$19(
        Audio528252 outer)
    {
        this$0 = outer;
        
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast instead of the info dialog.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.belnovik.ncstrapmusic;

import android.widget.Toast;

final class Audio371446$19 implements Runnable {
    final Audio371446 this$0;

    Audio371446$19(Audio371446 audio371446) {
        this$0 = audio371446;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Removes dialog 3, then shows a toast. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

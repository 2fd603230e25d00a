package com.PelriRen.berkah;

import android.widget.Toast;

final class Audio539342$19
implements Runnable {
    final Audio539342 this$0;

    Audio539342$19(Audio539342 audio539342) {
        this.this$0 = audio539342;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

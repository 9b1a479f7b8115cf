package com.briritra.hanishakir;

import android.widget.Toast;

final class Audio584670$19 implements Runnable {
    final Audio584670 this$0;

    Audio584670$19(Audio584670 audio584670) {
        this.this$0 = audio584670;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed on every outcome, and here no track info fields are changed.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

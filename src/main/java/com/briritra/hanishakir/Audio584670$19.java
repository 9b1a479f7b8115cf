/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.briritra.hanishakir;

import android.widget.Toast;

final class Audio584670$19 implements Runnable {
    final Audio584670 activity;

    Audio584670$19(Audio584670 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

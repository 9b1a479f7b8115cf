/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.briritra.hanishakir;

import android.widget.Toast;

final class Audio584658$19 implements Runnable {
    final Audio584658 activity;

    Audio584658$19(Audio584658 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

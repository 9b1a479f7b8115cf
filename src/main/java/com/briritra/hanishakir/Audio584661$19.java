/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.briritra.hanishakir;

import android.widget.Toast;

final class Audio584661$19 implements Runnable {

    final Audio584661 owner;

    Audio584661$19(Audio584661 activity)
    {
        this.owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.briritra.hanishakir;

import android.widget.Toast;

final class Audio584661$19 implements Runnable {

    final Audio584661 owner;

    Audio584661$19(Audio584661 adapter)
    {
        this.owner = adapter;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

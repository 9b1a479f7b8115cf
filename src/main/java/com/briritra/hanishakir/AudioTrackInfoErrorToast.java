/*
 * Removes dialog 3 on the owner activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.briritra.hanishakir;

import android.widget.Toast;

final class AudioTrackInfoErrorToast implements Runnable {
    final Audio584671 owner;

    AudioTrackInfoErrorToast(Audio584671 activity) {
        owner = activity;
        }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Holds only the activity, which serves as both the dialog owner and the Toast context.
 */
package com.briritra.hanishakir;

import android.widget.Toast;

final class Audio584652$19 implements Runnable {
  final Audio584652 activity;

  Audio584652$19(final Audio584652 activity) {
    this.activity = activity;
  }

  /**
   * Replaces dialog 3 with a Toast.
   */
  @Override
  public void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

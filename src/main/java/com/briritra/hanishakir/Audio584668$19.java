/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.briritra.hanishakir;

import android.widget.Toast;

final class Audio584668$19
  implements Runnable
{
  final Audio584668 activity;

  Audio584668$19(Audio584668 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

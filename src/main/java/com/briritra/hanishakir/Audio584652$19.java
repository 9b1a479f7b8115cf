package com.briritra.hanishakir;

import android.widget.Toast;

final class Audio584652$19 implements Runnable {
  final Audio584652 this$0;

  Audio584652$19(final Audio584652 this$0) {
    this.this$0 = this$0;
  }

  /**
   * Replaces dialog 3 with a Toast. A duration of 1 is Toast.LENGTH_LONG.
   */
  @Override
  public void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

/*
 * Removes dialog 3 from the outer Audio584653 and shows a long toast saying track info could not
 * be obtained.
 */
package com.briritra.hanishakir;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio584653 outer;
	
	TrackInfoErrorRunnable(Audio584653 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

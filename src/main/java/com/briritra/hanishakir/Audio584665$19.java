package com.briritra.hanishakir;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class Audio584665$19 implements Runnable {
	final Audio584665 audio;

	Audio584665$19(Audio584665 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

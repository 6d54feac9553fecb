/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

final class Audio163586$19 implements Runnable {
	final Audio163586 audio;

	Audio163586$19(Audio163586 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}

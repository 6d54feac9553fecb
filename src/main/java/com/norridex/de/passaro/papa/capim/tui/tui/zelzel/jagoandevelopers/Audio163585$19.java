/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

final class Audio163585$19 implements Runnable {
	Audio163585$19(Audio163585 audio) {
		this.audio= audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio163585 audio;
}

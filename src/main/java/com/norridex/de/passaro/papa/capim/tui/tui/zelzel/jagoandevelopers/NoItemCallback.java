/*
 * Runnable that dismisses dialog 3 of an Audio163583 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

final class NoItemCallback implements Runnable {
	NoItemCallback(final Audio163583 audio) {
		this.audio = audio;
	}

	@Override
    public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio163583 audio;
}

/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

final class Audio163725$19 implements Runnable {

	private final Audio163725 audio;
	
	Audio163725$19(Audio163725 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}

}

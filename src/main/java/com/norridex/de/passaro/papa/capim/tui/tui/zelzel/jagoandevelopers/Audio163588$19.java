/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

final class Audio163588$19 implements Runnable {
	final Audio163588 val$this;

	Audio163588$19(Audio163588 activity) {
		val$this = activity;
	}

	@Override
	public final void run() {
		val$this.removeDialog(3);
		Toast.makeText(val$this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

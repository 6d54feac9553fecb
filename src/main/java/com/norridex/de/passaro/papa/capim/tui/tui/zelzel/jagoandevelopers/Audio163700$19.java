/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string
 * resource.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

final class Audio163700$19 implements Runnable {
	final Audio163700 owner;
	
	Audio163700$19(Audio163700 audio) {
		this.owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

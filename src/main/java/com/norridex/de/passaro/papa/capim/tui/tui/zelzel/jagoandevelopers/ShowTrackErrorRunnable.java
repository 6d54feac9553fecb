/*
 * Removes the fetching dialog and shows a long toast with the unable_to_get_track_info message.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable {	
	private final Audio163724 outer;

	ShowTrackErrorRunnable(Audio163724 outer) {
		this.outer=outer;
	};

	@Override
	public final void run() {
		outer.removeDialog(Audio163724.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(
				outer, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
		.show();
	};
}

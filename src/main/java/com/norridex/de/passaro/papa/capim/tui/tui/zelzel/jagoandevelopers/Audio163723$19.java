/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

final class Audio163723$19
	implements Runnable
{
	final Audio163723 audio;

	Audio163723$19(Audio163723 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

final class Audio163590$19 implements Runnable
{

	final Audio163590 activity;

	Audio163590$19(Audio163590 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

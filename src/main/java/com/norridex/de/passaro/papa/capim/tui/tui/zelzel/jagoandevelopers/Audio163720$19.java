package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

/**
 * Shows a toast when the track information could not be retrieved.
 */
final class Audio163720$19 implements Runnable
{
	/**
	 * The activity that shows the toast.
	 */
	final Audio163720 owner;


	Audio163720$19(Audio163720 audio)
	{
		owner = audio;
	}


	/**Removes the progress dialog and shows the error toast.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The activity serves as the Context for the toast. The dialog is removed first so the
		// toast is not hidden behind it.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

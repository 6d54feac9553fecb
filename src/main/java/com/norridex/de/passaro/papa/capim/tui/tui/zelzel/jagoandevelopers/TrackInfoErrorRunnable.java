/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio163589 activity;

	TrackInfoErrorRunnable(final Audio163589 activity)
	{
		super();
		this.activity = activity;
	}

	/*-----------------*\
	 * PUBLIC SERVICES *
	\*-----------------*/

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

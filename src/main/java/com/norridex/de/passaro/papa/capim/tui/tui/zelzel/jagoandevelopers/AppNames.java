package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;

/**
 * The app's name, shared when no track is playing.
 */
public class AppNames
{
	public static int getDefaultId(Context context)
	{
		return R.string.app_name;
	}

	public static String getName(Context context, int nameId)
	{
		return context.getString(nameId);
	}
}

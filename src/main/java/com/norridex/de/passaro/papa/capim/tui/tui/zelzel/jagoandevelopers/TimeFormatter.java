package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import java.util.Locale;

/**
 * Formats a play position for the time views.
 */
public class TimeFormatter
{
	/** Milliseconds as minutes and seconds, "m:ss". */
	public static String format(int millis)
	{
		int seconds = Math.max(0, millis) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the app's theme and from the toolbar theme.
 */
public class ThemeUtils
{
	/** The colour of a theme attribute such as colorPrimary, or 0 when the theme has none. */
	public static int getAttrColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/** The resource a theme attribute refers to, such as the toolbar theme, or 0. */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	public static Resources.Theme getTheme(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The theme's primary text colour: the colour of active controls. */
	public static int getPrimaryColor(Resources.Theme theme)
	{
		return getColorFromTheme(theme, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, for inactive controls, or the fallback. */
	public static int getColorFromTheme(Resources.Theme theme, int fallback)
	{
		return getColorFromTheme(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColorFromTheme(Resources.Theme theme, int attr, int fallback)
	{
		TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}

package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * The largest bitmap size the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout.
 */
public class BitmapLimits
{
    public static int maxWidth;
    public static int maxHeight;
}

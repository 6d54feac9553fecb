package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * Attribute sets of the app's custom views.
 */
public class StyleableResources
{
    public static class Styleable
    {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

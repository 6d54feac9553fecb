package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * When an interstitial helper runs the caller's action, as returned by its getState().
 */
public class ActionTiming
{
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FAILURE = 2;
    public static final int ON_FAILURE_OR_DISMISS = 3;
}

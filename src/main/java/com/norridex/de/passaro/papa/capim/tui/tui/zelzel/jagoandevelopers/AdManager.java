package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.Activity;

/**
 * Keeps track of the app's ads. The ad network is a stand-in that has no ad, so nothing is shown.
 */
public class AdManager
{
    public static void onInterstitialFinished()
    {
    }

    public static void onActivityStopped(Activity activity)
    {
    }
}

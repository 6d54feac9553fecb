// Stand-in for the ad network's interstitial: it never has an ad to show, so every show()
// reports a failed ad and the caller's action runs at once.
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.Activity;

public class InterstitialHelper extends InterstitialHelperBase
{
    @Override
    protected boolean canShow(Activity activity)
    {
        return false;
    }

    @Override
    protected int getState()
    {
        return ActionTiming.ON_FAILURE;
    }

    @Override
    protected boolean isReady()
    {
        return false;
    }

    @Override
    protected void load()
    {
    }

    @Override
    protected boolean tryShow(Activity activity)
    {
        load();
        if (!isReady() || !canShow(activity))
        {
            onAdFailed();
            return false;
        }
        return true;
    }
}

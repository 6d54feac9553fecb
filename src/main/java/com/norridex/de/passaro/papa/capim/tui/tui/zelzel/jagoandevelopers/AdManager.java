package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Places the app's content ads and tells the ad network about interstitials. The ad network is a stand-in
 * (stubs/) that has no ad, so the content ad layout stays empty.
 */
public class AdManager
{
	private static WeakReference<LinearLayout> adLayout = new WeakReference<LinearLayout>(null);

	public static void attach(Context context, LinearLayout layout)
	{
		if (layout != null)
		{
			adLayout = new WeakReference<LinearLayout>(layout);
			AdNetwork.loadContentAd(context, layout);
		}
	}

	/** Loads a new content ad into the layout last attached, when it is still there. */
	public static void refresh()
	{
		LinearLayout layout = adLayout.get();
		if (layout != null)
		{
			AdNetwork.loadContentAd(layout.getContext(), layout);
		}
	}

	public static void onInterstitialFinished()
	{
	}

	public static void onActivityStopped(Activity activity)
	{
	}
}

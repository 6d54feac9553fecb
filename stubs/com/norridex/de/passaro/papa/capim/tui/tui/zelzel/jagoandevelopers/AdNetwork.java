// Stand-in for the ad network's content ads: it has no ad to give, so the ad layout is left empty and hidden.
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class AdNetwork
{
	public static void loadContentAd(Context context, LinearLayout adLayout)
	{
		adLayout.removeAllViews();
		adLayout.setVisibility(View.GONE);
	}
}

package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens the app store that the device uses, falling back to the store's web address.
 */
public class MarketHelper
{
    public static boolean isAmazonStore()
    {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Turns a Play sublink such as details?id=pkg into the Amazon path android?p=pkg; other sublinks have none. */
    public static String getAmazonAppPath(String sublink)
    {
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
    }

    public static boolean isCustomStore()
    {
        return false;
    }

    public static String getCustomStoreUri(Context context, String sublink)
    {
        return null;
    }

    public static void openMarket(Context context, String uri, String webUrl)
    {
        try
        {
            context.startActivity(viewIntent(uri));
        }
        catch (ActivityNotFoundException e)
        {
            try
            {
                context.startActivity(viewIntent(webUrl));
            }
            catch (ActivityNotFoundException e1)
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(String uri)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}

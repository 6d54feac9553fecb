package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The cache settings, read from the app's default shared preferences through the application
 * context that init() captures.
 */
public class CachePreferences
{
    static Context context;

    public static void init(Context context)
    {
        CachePreferences.context = context.getApplicationContext();
    }

    private static SharedPreferences preferences()
    {
        return android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isCacheEnabled()
    {
        return preferences().getBoolean("CACHE_ENABLED", true);
    }

    public static boolean isAutoDownloadEnabled()
    {
        return preferences().getBoolean("CACHE_AUTO_DOWNLOAD", false);
    }
}

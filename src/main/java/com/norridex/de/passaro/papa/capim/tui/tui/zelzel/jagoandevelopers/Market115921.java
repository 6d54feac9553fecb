/*
 * Opens a store page for the sublink string resource, choosing the link form by the store
 * MarketHelper reports: Amazon links from a derived app path, a custom store URI, or otherwise
 * Google Play links. MarketHelper.openMarket receives two URIs, an app-scheme one and a web one;
 * the custom store passes the same URI for both.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;
import android.widget.Toast;

public class Market115921
{

    public Market115921()
    {
    }

    public void runIntent(Context context)
    {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market115921_sublink);
        if (MarketHelper.isAmazonStore())
        {
            String amazonPath = MarketHelper.getAmazonAppPath(sublink);
            // An empty Amazon path means no link can be formed, so a short toast is shown instead.
            if (amazonPath.length() > 0)
            {
                MarketHelper.openMarket(context, (new StringBuilder("amzn://apps/")).append(amazonPath).toString(), (new StringBuilder("http://www.amazon.com/gp/mas/dl/")).append(amazonPath).toString());
            } else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else
        if (MarketHelper.isCustomStore())
        {
            String customUri = MarketHelper.getCustomStoreUri(context, sublink);
            // A null or empty custom URI opens nothing and shows no toast.
            if (customUri != null && !customUri.equals(""))
            {
                MarketHelper.openMarket(context, customUri, customUri);
                return;
            }
        } else
        {
            String marketUri = (new StringBuilder("market://")).append(sublink).toString();
            StringBuilder webUri;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
            {
                webUri = (new StringBuilder("http://play.google.com/store/apps/")).append(sublink);
            } else
            if (sublink.startsWith("dev?"))
            {
                webUri = (new StringBuilder("https://play.google.com/store/apps/")).append(sublink);
            } else
            {
                webUri = (new StringBuilder("http://play.google.com/store/")).append(sublink);
            }
            MarketHelper.openMarket(context, marketUri, webUri.toString());
        }
    }
}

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
        Context context1 = context.getApplicationContext();
        // The same sublink is used for every store.
        String s = context1.getResources().getString(R.string.Market115921_sublink);
        if (MarketHelper.isAmazonStore())
        {
            String s1 = MarketHelper.getAmazonAppPath(s);
            // An empty Amazon path shows a toast instead of opening anything.
            if (s1.length() > 0)
            {
                MarketHelper.openMarket(context, (new StringBuilder("amzn://apps/")).append(s1).toString(), (new StringBuilder("http://www.amazon.com/gp/mas/dl/")).append(s1).toString());
            } else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, 0).show();
            }
        } else
        if (MarketHelper.isCustomStore())
        {
            String s2 = MarketHelper.getCustomStoreUri(context, s);
            // A null or empty custom URI returns silently, with no toast.
            if (s2 != null && !s2.equals(""))
            {
                MarketHelper.openMarket(context, s2, s2);
                return;
            }
        } else
        {
            String s3 = (new StringBuilder("market://")).append(s).toString();
            StringBuilder stringbuilder;
            // The sublink prefix picks the web path; only "dev?" uses https.
            if (s.startsWith("details?") || s.startsWith("developer?"))
            {
                stringbuilder = (new StringBuilder("http://play.google.com/store/apps/")).append(s);
            } else
            if (s.startsWith("dev?"))
            {
                stringbuilder = (new StringBuilder("https://play.google.com/store/apps/")).append(s);
            } else
            {
                stringbuilder = (new StringBuilder("http://play.google.com/store/")).append(s);
            }
            MarketHelper.openMarket(context, s3, stringbuilder.toString());
        }
    }
}

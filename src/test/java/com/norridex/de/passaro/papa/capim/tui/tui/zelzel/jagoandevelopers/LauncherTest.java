/*
 * Checks the launcher activity Activity000: the types of its root and header views, the intent
 * sent by its store link, the link's fallbacks, and a playlist screen opened from it under a
 * Turkish default locale. Each test builds the launcher with Robolectric directly. It reads
 * started activities and toasts back from Robolectric shadows instead of launching anything.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    /**
     * Shared tail of both store addresses: the market URI and the web address each end with it.
     */
    private static final String SUBLINK = "details?id=com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers";

    @Test
    public void storeLinkSendsMarketIntent()
    {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ViewGroup content = (ViewGroup)launcher.findViewById(android.R.id.content);
        // The first child of the content view is the root of the launcher's layout.
        assertTrue(content.getChildAt(0) instanceof MaxTextureSizeLinearLayout);
        assertTrue(launcher.findViewById(R.id.header) instanceof AspectRatioImageView);
        launcher.findViewById(R.id.market).performClick();
        Intent sent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // Without activity checks, Robolectric records the market intent as started even though
        // nothing handles it.
        assertEquals("market://" + SUBLINK, sent.getDataString());
    }

    /**
     * The tall window lays out every row, so getChildAt(3) finds the fourth row.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1200dp")
    public void screenListsItsTracksUnderATurkishLocale() throws java.io.IOException
    {
        // The default locale is process-wide, so it is saved here and restored in finally to keep
        // it out of later tests.
        java.util.Locale given = java.util.Locale.getDefault();
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        // The stub server answers the screen's remote rows while the screen loads.
        StubServer server = StubServer.start();
        try
        {
            Activity000 launcher = Robolectric.setupActivity(Activity000.class);
            android.app.Activity screen = new Host().open(launcher, Audio163582.class);
            android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView)screen.findViewById(R.id.recycler);
            // The title is compared exactly, so a locale-sensitive case change of the text under
            // tr-TR would fail this check.
            assertEquals("Tagged file", ((android.widget.TextView)list.getChildAt(3).findViewById(R.id.row_title)).getText().toString());
        }
        finally
        {
            server.stop();
            java.util.Locale.setDefault(given);
        }
    }

    @Test
    public void storeLinkFallsBackToWebAddressThenToast()
    {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        // With activity checks on, an intent that nothing resolves is not started, so the click
        // ends with the toast.
        shadowOf(launcher.getApplication()).checkActivities(true);
        launcher.findViewById(R.id.market).performClick();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(launcher.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // Only the web address gets a resolving activity, so the second click must go past the
        // market URI to this one.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + SUBLINK));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(web, browser);
        launcher.findViewById(R.id.market).performClick();
        // Only the data is compared, because the launcher builds its own intent, which may differ
        // from this one in other fields.
        assertEquals(web.getData(), shadowOf(launcher).getNextStartedActivity().getData());
    }
}

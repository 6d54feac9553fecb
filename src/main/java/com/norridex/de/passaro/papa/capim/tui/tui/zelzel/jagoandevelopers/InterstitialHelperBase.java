/*
 * Base for interstitial ad helpers: subclasses report readiness, load and display the ad, while
 * show and the failure and dismiss callbacks use the timing value from getState to decide when the
 * caller's follow-up Runnable runs, and they tell AdManager the interstitial is done. A receiver
 * registered through the static methods listens for audio service state changes. On a pause while
 * awaitingItem is set, it stores the reported item in shared static fields. unregisterReceiver
 * only acts after registerReceiver has created a receiver.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

abstract public class InterstitialHelperBase
{
    /**
     * Kept static so it can be registered without an outer instance; it only reacts to the
     * STATE_CHANGED action and only writes the outer class's static fields.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }
            String action = intent.getAction();
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
                // The state extra is parsed as a PlaybackState name; every state except Paused
                // returns without changing anything.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                default:
                    return;

                case Paused:
                    // The item is taken once per request: clearing awaitingItem makes later pauses
                    // leave currentItem as it is until the flag is set again.
                    if (awaitingItem)
                    {
                        currentItem = (AudioItem)intent.getParcelableExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.CURRENT_ITEM");
                        awaitingItem = false;
                        return;
                    }
                    break;
                }
            }
        }

        public AudioServiceReceiver()
        {

        }
    }


    static boolean awaitingPause;
    static AudioItem currentItem;
    static boolean awaitingItem;
    static Context appContext;
    private static AudioServiceReceiver receiver;
    private Runnable pendingAction;
    boolean enabled;

    /**
     * Clearing the field after running means a stored action runs at most once, however many of
     * show's branches or callbacks reach it.
     */
    private void runPendingAction()
    {
        if (pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * At most one receiver exists at a time; a call while one is registered does nothing.
     */
    static void registerReceiver(Context context)
    {
        if (receiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, intentfilter);
        }
    }

    static void unregisterReceiver(Context context)
    {
        if (receiver != null)
        {
            try
            {
                context.unregisterReceiver(receiver);
            }
            catch (IllegalArgumentException illegalargumentexception)
            {
                (new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ")).append(illegalargumentexception.getMessage());
                illegalargumentexception.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later registerReceiver call creates and
            // registers a fresh receiver.
            receiver = null;
        }
    }

    protected abstract boolean canShow(Activity activity);

    protected abstract int getState();

    protected abstract boolean isReady();

    protected abstract void load();

    protected void onAdClosed()
    {
    }

    /**
     * Only the ON_FAILURE_OR_DISMISS timing runs the pending action on dismissal; AdManager is
     * told the interstitial finished either way.
     */
    protected final void onAdDismissed()
    {
        if (getState() == ActionTiming.ON_FAILURE_OR_DISMISS)
        {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Both failure timings run the pending action here; AdManager is notified regardless of
     * timing.
     */
    protected final void onAdFailed()
    {
        if (getState() == ActionTiming.ON_FAILURE || getState() == ActionTiming.ON_FAILURE_OR_DISMISS)
        {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Stores the follow-up action, then runs it before the ad under BEFORE_SHOW, or after tryShow
     * when the ad was not shown or under AFTER_SHOW; other timings leave it for the callbacks.
     * Returns whether tryShow displayed the ad.
     */
    public final boolean show(Activity activity, Runnable runnable)
    {
        pendingAction = runnable;
        if (getState() == ActionTiming.BEFORE_SHOW)
        {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        boolean shown = tryShow(activity);
        if (!shown || getState() == ActionTiming.AFTER_SHOW)
        {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return shown;
    }

    protected abstract boolean tryShow(Activity activity);

    public InterstitialHelperBase()
    {
        enabled = true;
    }
}

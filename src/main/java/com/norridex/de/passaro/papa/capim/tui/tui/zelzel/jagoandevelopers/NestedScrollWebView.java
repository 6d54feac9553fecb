/*
 * Makes a WebView take part in support-library nested scrolling as a child. The
 * NestedScrollingChild methods are forwarded to a NestedScrollingChildHelper, and onTouchEvent
 * turns vertical drags into pre-scroll and scroll dispatches so a parent can consume part of each
 * move. When the parent shifts the view, touches are offset by that window shift before the
 * WebView handles them, with the running total kept from ACTION_DOWN onward. Horizontal amounts
 * are always dispatched as zero.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView
    implements android.support.v4.view.NestedScrollingChild
{

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Last touch Y, corrected for window shifts, against which each move's delta is measured.
     */
    private int lastMotionY;
    /**
     * Total vertical shift of the view in the window since the last ACTION_DOWN, applied to every
     * incoming event so positions stay consistent while the view moves.
     */
    private int nestedOffsetY;
    private android.support.v4.view.NestedScrollingChildHelper childHelper;
    /**
     * Reused out-arrays: scrollOffset is passed where the parent's consumed distance goes and
     * scrollConsumed where the window offset goes, so index 1 of each holds the vertical value.
     */
    private final int scrollConsumed[] = new int[2];
    private final int scrollOffset[] = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    private void initChildHelper()
    {
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int consumed[], int offsetInWindow[])
    {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int offsetInWindow[])
    {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        // Type 0 is the touch type, matching the start and stop calls below.
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled()
    {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
        {
            nestedOffsetY = 0;
        }
        int y = (int)event.getY();
        event.offsetLocation(0.0F, nestedOffsetY);
        // The copy takes the move offsets without altering the incoming event; it comes from the
        // MotionEvent pool and is recycled before returning.
        MotionEvent offsetEvent = MotionEvent.obtain(event);
        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            lastMotionY = y;
            // Each gesture starts a vertical nested scroll; a parent that accepts it receives the
            // later dispatches.
            startNestedScroll(View.SCROLL_AXIS_VERTICAL);
            handled = super.onTouchEvent(event);
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        // A second pointer going down or up also ends the nested scroll; delta tracking follows a
        // single Y value.
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            stopNestedScroll();
            handled = super.onTouchEvent(event);
            break;

        case MotionEvent.ACTION_MOVE:
            // A finger moving up gives a positive delta: lastMotionY 300 and y 280 give deltaY 20.
            int deltaY = lastMotionY - y;
            if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed))
            {
                // The parent's consumed share leaves the delta, and the copy and running offset
                // move by how far the view itself shifted in the window.
                deltaY -= scrollOffset[1];
                offsetEvent.offsetLocation(0.0F, scrollConsumed[1]);
                nestedOffsetY = nestedOffsetY + scrollConsumed[1];
            }
            int oldScrollY = getScrollY();
            lastMotionY = y - scrollConsumed[1];
            // The scroll can't go above the top. Example: scrollY 10 and delta -30 give newScrollY
            // 0 and overscrollY -20, the part past the top.
            int newScrollY = Math.max(0, oldScrollY + deltaY);
            int overscrollY = deltaY - (newScrollY - oldScrollY);
            // The view's own scroll is reported as consumed and the part past the top as
            // unconsumed, so the parent can take that remainder.
            if (dispatchNestedScroll(0, newScrollY - oldScrollY, 0, overscrollY, scrollConsumed))
            {
                lastMotionY = lastMotionY - scrollConsumed[1];
                offsetEvent.offsetLocation(0.0F, scrollConsumed[1]);
                nestedOffsetY = nestedOffsetY + scrollConsumed[1];
            }
            // The WebView scrolls from the shifted copy, not the original event.
            handled = super.onTouchEvent(offsetEvent);
            break;

        default:
            break;
        }
        offsetEvent.recycle();
        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled)
    {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes)
    {
        return childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll()
    {
        childHelper.stopNestedScroll(0);
    }
}

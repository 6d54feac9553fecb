package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that passes vertical touch scrolling to a nested-scrolling parent through the support
 * helper.
 */
public class NestedScrollWebView extends WebView
    implements android.support.v4.view.NestedScrollingChild
{

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private int lastMotionY;
    private int nestedOffsetY;
    private android.support.v4.view.NestedScrollingChildHelper childHelper;
    /**
     * Reused on every move event to avoid allocating arrays.
     */
    private final int scrollConsumed[] = new int[2];
    private final int scrollOffset[] = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
        initChildHelper();
    }

    private void initChildHelper()
    {
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float f, float f1, boolean flag)
    {
        return childHelper.dispatchNestedFling(f, f1, flag);
    }

    @Override
    public boolean dispatchNestedPreFling(float f, float f1)
    {
        return childHelper.dispatchNestedPreFling(f, f1);
    }

    @Override
    public boolean dispatchNestedPreScroll(int i, int j, int ai[], int ai1[])
    {
        return childHelper.dispatchNestedPreScroll(i, j, ai, ai1);
    }

    @Override
    public boolean dispatchNestedScroll(int i, int j, int k, int l, int ai[])
    {
        return childHelper.dispatchNestedScroll(i, j, k, l, ai);
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled()
    {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent)
    {
        boolean flag = false;
        int i = motionevent.getActionMasked();
        // ACTION_DOWN starts a new gesture, so the offset carried over from the last one is
        // dropped.
        if (i == 0)
        {
            nestedOffsetY = 0;
        }
        int j = (int)motionevent.getY();
        // Shifts the event by the parent's movement so far, so the WebView sees steady
        // coordinates.
        motionevent.offsetLocation(0.0F, nestedOffsetY);
        MotionEvent motionevent1 = MotionEvent.obtain(motionevent);
        switch (i)
        {
        case 0:
            lastMotionY = j;
            // 2 is the vertical scroll axis.
            startNestedScroll(2);
            flag = super.onTouchEvent(motionevent);
            break;

        // UP, CANCEL and secondary pointer down or up all end the nested scroll.
        case 1:
        case 3:
        case 5:
        case 6:
            stopNestedScroll();
            flag = super.onTouchEvent(motionevent);
            break;

        case 2:
            // Positive when the finger moves up, i.e. content scrolls down.
            int k = lastMotionY - j;
            if (dispatchNestedPreScroll(0, k, scrollOffset, scrollConsumed))
            {
                k -= scrollOffset[1];
                motionevent1.offsetLocation(0.0F, scrollConsumed[1]);
                nestedOffsetY = nestedOffsetY + scrollConsumed[1];
            }
            int l = getScrollY();
            lastMotionY = j - scrollConsumed[1];
            // The scroll can't go above the top. Example: scrollY 10 and delta -30 give i1 0 and
            // j1 -20, the part past the top.
            int i1 = Math.max(0, l + k);
            int j1 = k - (i1 - l);
            if (dispatchNestedScroll(0, i1 - l, 0, j1, scrollConsumed))
            {
                lastMotionY = lastMotionY - scrollConsumed[1];
                motionevent1.offsetLocation(0.0F, scrollConsumed[1]);
                nestedOffsetY = nestedOffsetY + scrollConsumed[1];
            }
            // The copy carries the parent's offsets; it is recycled right after use.
            flag = super.onTouchEvent(motionevent1);
            break;

        default:
            break;
        }
        motionevent1.recycle();
        return flag;
    }

    @Override
    public void setNestedScrollingEnabled(boolean flag)
    {
        childHelper.setNestedScrollingEnabled(flag);
    }

    @Override
    public boolean startNestedScroll(int i)
    {
        return childHelper.startNestedScroll(i, 0);
    }

    @Override
    public void stopNestedScroll()
    {
        childHelper.stopNestedScroll(0);
    }
}

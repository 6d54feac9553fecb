/*
 * Reads the maximum bitmap width and height that a hardware-accelerated canvas allows during the
 * layout's first draw, and saves them in BitmapLimits for other code.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // willNotDraw must be false, otherwise onDraw is skipped and the limits are never read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    // Records the hardware canvas limits once, then stops drawing.
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // On a software canvas or an older platform the stored limits stay unchanged, yet drawing
        // is still switched off below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
        {
            BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
            BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        setWillNotDraw(true);
    }
}

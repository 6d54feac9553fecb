package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to keep its drawable's proportions, fitting the width, the height
 * or both, optionally within a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(
        final Context context,
        final AttributeSet attrs) {

        this (context, attrs, 0);
    }

    public AspectRatioImageView(
        final Context context,
        final AttributeSet attrs,
        final int defStyle) {

        super(context, attrs, defStyle);

        // Retrieve styled attributes
        final TypedArray a = context.obtainStyledAttributes(attrs,
            StyleableResources.Styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 holds the measure mode flags: bit 1 measures by width,
        // bit 2 measures by height
        this.measureByWidth =
            (a.getInt(0, 0) & 1) == 1;

        this.measureByHeight =
            (a.getInt(0, 0) & 2) == 2;

        // -1 is the default when the attribute is absent, and it turns off the ancestor limit in
        // onMeasure.
        this.ratioParentId =
            a.getResourceId(2, View.NO_ID);

        // With both ratios left at 1 the ancestor is never looked up, even when ratioParentId is
        // set.
        this.widthRatio =
            a.getFloat(3, 1f);

        this.heightRatio =
            a.getFloat(1, 1f);


        // All attributes must be read before this line; the TypedArray must not be used
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingAreaWidth = getPaddingLeft() + getPaddingRight();
        final int paddingAreaHeight = getPaddingTop() + getPaddingBottom();
        // These sizes exclude padding, which is added back to every exact spec passed to
        // super.onMeasure.
        double avaliableWidth =
            MeasureSpec.getSize(widthMeasureSpec) - paddingAreaWidth;
        double avaliableHeight =
            MeasureSpec.getSize(heightMeasureSpec) - paddingAreaHeight;

        // Update available width or height considering ratio settings
        if (
            this.ratioParentId != View.NO_ID &&
            (this.widthRatio != 1f || this.heightRatio != 1f)
        ) {

            // Attempt to get the ratio parent i.e. the view that we will
            // resize this view relative to

            // Save reference
            View ratioParentView = null;

            // Attempt to find the nearest matching ancestor view
            View currentParentView =
                getParent() instanceof View ? (View) getParent() : null;
            // The walk starts at the direct parent, so the nearest ancestor with the id wins. It
            // ends at the first parent that is not a View.
            while (currentParentView != null) {

                if (currentParentView.getId() == this.ratioParentId) {

                    // Save reference
                    ratioParentView = currentParentView;
                    break;
                }

                // Move up the heirarchy
                currentParentView = currentParentView.getParent() instanceof View
                    ? (View) currentParentView.getParent() : null;
            }

            if (ratioParentView != null) {
                final ViewGroup.LayoutParams currentParentLayoutParams =
                    ratioParentView.getLayoutParams();

                if (currentParentLayoutParams != null) {
                    double parentWidth;
                    double parentHeight;

                    // A fixed layout size in pixels is preferred; MATCH_PARENT, WRAP_CONTENT and 0
                    // fall back to the last measured size. Example: width 400, widthRatio 0.5 and
                    // horizontal padding 20 give 180.
                    if (currentParentLayoutParams.width > 0) {
                        parentWidth =
                            (currentParentLayoutParams.width * this.widthRatio) -
                            paddingAreaWidth;
                    } else {
                        // The measured size is 0 if the ancestor has not been measured yet, and
                        // the limit is then skipped below.
                        parentWidth =
                            ((ratioParentView.getMeasuredWidth() * this.widthRatio) -
                            paddingAreaWidth);
                    }
                    if (currentParentLayoutParams.height > 0) {
                        parentHeight =
                            (currentParentLayoutParams.height * this.heightRatio) -
                            paddingAreaHeight;
                    } else {
                        parentHeight =
                            ((ratioParentView.getMeasuredHeight() * this.heightRatio) -
                            paddingAreaHeight);
                    }

                    // The limit only ever shrinks the available size, and it is ignored when it is
                    // not positive.
                    if (parentHeight > 0 && avaliableHeight > parentHeight) {
                        avaliableHeight = parentHeight;
                    }

                    if (parentWidth > 0 && avaliableWidth > parentWidth) {
                        avaliableWidth = parentWidth;
                    }
                }
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (
                this.measureByWidth &&
                this.measureByHeight
            ) {
                // CALCULATE DIMENSIONS TO MATCH FOR BOTH WIDTH AND HEIGHT

                // Attemp to get the intrinsic (ideal) image dimensions
                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();

                // Intrinsic sizes are -1 for drawables that have none, such as a ColorDrawable, so
                // those fall through to the default measure. Example: 300 by 600 available and a
                // 100 by 100 drawable give ratios 3 and 6; the smaller, 3, yields 300 by 300.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Determine ratios for width and height
                    final double widthRatio =
                        Math.abs(avaliableWidth / drawableWidth);
                    final double heightRatio =
                        Math.abs(avaliableHeight / drawableHeight);

                    // Make width and height have equal ratio to keep image
                    // proportions consistent
                    final double ratio = Math.min(widthRatio, heightRatio);

                    // Scale width and height values with the ratio
                    final int width = (int)((ratio * drawableWidth) + 0.5); // Image width
                    // Adding 0.5 before the int cast rounds to the nearest value for non-negative
                    // sizes.
                    final int height = (int)((ratio * drawableHeight) + 0.5); // Image height

                    // Assign the dimensions and tell the system that we are now
                    // done measuring
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width + paddingAreaWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height + paddingAreaHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    // Fail gracefully as the image has no dimensions
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.measureByWidth) {
                // CALCULATE DIMENSIONS TO MATCH WIDTH

                // Attempt to get the image width
                final double drawableWidth = drawable.getIntrinsicWidth();

                // Example: an available width of 300 and a 200 by 100 drawable give height 150,
                // plus vertical padding. The incoming width spec is kept.
                if (drawableWidth > 0) {
                    // Get the intrinsic (ideal) drawable height
                    final double drawableHeight = drawable.getIntrinsicHeight();

                    // Scale the drawable height by the ratio between the
                    // avaliable width and the drawable width
                    final double height = (avaliableWidth * drawableHeight) / drawableWidth;

                    // Done measuring
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                            (int)(height + 0.5) + paddingAreaHeight,
                            MeasureSpec.EXACTLY
                        )
                    );
                } else {
                    // Fail gracefully as the image has no width
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.measureByHeight) {
                // CALCULATE DIMENSIONS TO MATCH HEIGHT

                // Attempt to get the intrinsic (ideal) image height
                final double drawableHeight = drawable.getIntrinsicHeight();

                // Example: an available height of 300 and a 100 by 200 drawable give width 150,
                // plus horizontal padding. The incoming height spec is kept.
                if (drawableHeight > 0) {
                    // Get the intrinsic (ideal) drawable width
                    final double drawableWidth =
                        drawable.getIntrinsicWidth();

                    // Scale the drawable width by the ratio between the
                    // avaliable height and the drawable height
                    final double width = (drawableWidth * avaliableHeight) / drawableHeight;

                    // Done measuring
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int)(width + 0.5) + paddingAreaWidth,
                            MeasureSpec.EXACTLY
                        ),
                        heightMeasureSpec
                    );
                } else {
                    // Fail gracefully as the image has no height
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Fail gracefully as the measure modes are unusable for the purpose of
                // this override
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Fail gracefully as there is no drawable
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private final boolean measureByWidth;
    private final boolean measureByHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;
}

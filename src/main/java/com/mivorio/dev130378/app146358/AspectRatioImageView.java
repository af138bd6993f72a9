/*
 * An ImageView that sizes itself to keep its drawable's proportions, optionally capped to a
 * fraction of a chosen ancestor's size. The constructor reads fixed settings from XML attributes
 * into final fields. onMeasure first narrows the available content box using the ancestor target,
 * then picks a sizing mode from the two flags and hands exact specs to ImageView.onMeasure.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Set from bit 0x1 of the flag attribute; with heightDriven, both flags together mean fit
     * inside the box on both axes.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;

    /**
     * Id of an ancestor view whose size caps this view; -1 means no target and skips the ancestor
     * walk.
     */
    private final int ratioTargetId;
    /**
     * Fraction of the target ancestor's width allowed for this view; 1.0 on both ratios also
     * disables the ancestor cap.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled once read, which happens only after all five fields are
        // set.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Both flags come from the same integer attribute, so either, both or neither may be set;
        // the default 0 leaves plain ImageView measuring.
        widthDriven = (styledAttributes.getInt(0, 0) & 0x0001) == 0x0001;
        heightDriven = (styledAttributes.getInt(0, 0) & 0x0002) == 0x0002;

        ratioTargetId = styledAttributes.getResourceId(2, -1);
        widthRatio = styledAttributes.getFloat(3, 1.0f);
        heightRatio = styledAttributes.getFloat(1, 1.0f);
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content-box size: the spec size minus padding, so later math works on drawable space and
        // padding is added back when building specs.
        final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        double width = sizeWidth;
        double height = sizeHeight;

        /* If a target id and resize ratios are supplied, size the view to that target.
         * This is separate from the measuring below so that the drawable can more accurately measure
         * inside the final target bounds for aspect ratio preservation.
         */
        if (ratioTargetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // Climbs the parent chain until the view with ratioTargetId is found; if none matches,
            // the loop ends at the first non-View parent and width and height stay at the spec
            // sizes.
            while (parent instanceof View) {
                View viewParent = (View) parent;
                if (null == viewParent)
                    break;
                if (viewParent.getId() == ratioTargetId) {
                    ViewGroup.LayoutParams layoutParams = viewParent.getLayoutParams();
                    if (null != layoutParams) {
                        // Positive layout sizes are used as given; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the ancestor's current measured size.
                        // Example: measured width 1000, ratio 0.5, padding 20 gives a target of
                        // 480.
                        double targetWidth = (layoutParams.width > 0 ? layoutParams.width : viewParent.getMeasuredWidth()) * widthRatio;
                        double targetHeight = (layoutParams.height > 0 ? layoutParams.height : viewParent.getMeasuredHeight()) * heightRatio;
                        targetWidth -= horizontalPadding;
                        targetHeight -= verticalPadding;
                        // The target only shrinks the box: with 480 as target and 600 available,
                        // width becomes 480; a target of 0 or less is ignored.
                        width = targetWidth > 0 && sizeWidth > targetWidth ? targetWidth : sizeWidth;
                        height = targetHeight > 0 && sizeHeight > targetHeight ? targetHeight : sizeHeight;
                    }
                    break;
                }
                parent = parent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (null != d) {
            if (widthDriven && heightDriven) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                if (dWidth > 0 && dHeight > 0) {
                    // Fit-inside scale is the smaller axis ratio. A 300x300 box with a 200x100
                    // drawable gives min(1.5, 3) = 1.5, so the view is 300x150 plus padding.
                    double scale = Math.min(Math.abs(width / dWidth), Math.abs(height / dHeight));
                    width = dWidth * scale;
                    height = dHeight * scale;
                    // Adding 0.5 before the int cast rounds to the nearest pixel rather than
                    // truncating.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (widthDriven) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                if (dWidth > 0) {
                    // Here height holds the derived height. A width of 300 with a 200x100
                    // drawable gives 150.
                    height = width * dHeight / dWidth;
                    // Width is only forced exact when the ancestor cap made it narrower than the
                    // spec; otherwise the incoming width spec is kept and only height is exact.
                    super.onMeasure(width < sizeWidth ? MeasureSpec.makeMeasureSpec((int) (width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY) : widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (heightDriven) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                if (dHeight > 0) {
                    // Here width holds the derived width. A height of 100 with a 200x100
                    // drawable gives 200.
                    width = height * dWidth / dHeight;
                    // Mirror of the width-driven case: width is always exact, and height is only
                    // forced exact when the ancestor cap shrank it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            height < sizeHeight ? MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding, MeasureSpec.EXACTLY) : heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

package com.priteren.panduaniduladha;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio. Its size can be capped by a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchHeight;

    private final boolean matchWidth;
    private final int parentId;
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, AppResources.Styleable.AspectRatioImageView, i, 0);
        // Attribute 0 is a bit set: 1 matches width, 2 matches height, 3 does both.
        this.matchWidth = (obtainStyledAttributes.getInt(0, 0) & 1) == 1;
        this.matchHeight = (obtainStyledAttributes.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor cap. Both ratios default to 1.0.
        this.parentId = obtainStyledAttributes.getResourceId(2, -1);
        this.widthRatio = (double) obtainStyledAttributes.getFloat(3, 1.0f);
        this.heightRatio = (double) obtainStyledAttributes.getFloat(1, 1.0f);
        obtainStyledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int i, int i2) {
        MeasureSpec.getMode(i);
        MeasureSpec.getMode(i2);
        MeasureSpec.getSize(i);
        MeasureSpec.getSize(i2);
        int paddingLeft = getPaddingLeft() + getPaddingRight();
        int paddingTop = getPaddingTop() + getPaddingBottom();
        // Content space is the spec size minus padding. Padding is added back when the final specs
        // are built.
        double size = ((double) MeasureSpec.getSize(i)) - ((double) paddingLeft);
        double size2 = ((double) MeasureSpec.getSize(i2)) - ((double) paddingTop);
        // The ancestor cap applies only when an id is set and at least one ratio differs from 1.0.
        if (!(this.parentId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        double d;
                        double d3;
                        // A fixed layout width is preferred. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the measured width is used instead, and it can be 0.
                        if (layoutParams.width > 0) {
                            d = ((double) layoutParams.width) * this.widthRatio;
                        } else {
                            d = ((double) parent.getMeasuredWidth()) * this.widthRatio;
                        }
                        double d2 = d - ((double) paddingLeft);
                        if (layoutParams.height > 0) {
                            d3 = (((double) layoutParams.height) * this.heightRatio) - ((double) paddingTop);
                        } else {
                            d3 = (((double) parent.getMeasuredHeight()) * this.heightRatio) - ((double) paddingTop);
                        }
                        // Caps only shrink the size, and a cap of 0 or less is ignored. Example:
                        // width 400, widthRatio 0.5 and padding 20 give a cap of 180.
                        if (d2 > 0.0d && size > d2) {
                            size = d2;
                        }
                        if (d3 > 0.0d && size2 > d3) {
                            size2 = d3;
                        }
                    }
                    // Only the first ancestor with the id is used.
                    break;
                } else {
                    parent = (View) parent.getParent();
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(i, i2);
        } else if (this.matchWidth && this.matchHeight) {
            double intrinsicWidth = (double) drawable.getIntrinsicWidth();
            double intrinsicHeight = (double) drawable.getIntrinsicHeight();
            // A drawable without intrinsic size (reported as -1) falls back to default measuring.
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(i, i2);
                return;
            }
            // The smaller scale makes the image fit both bounds. Example: 300x200 space and a
            // 100x100 drawable give scale 2, so 200x200.
            double min = Math.min(Math.abs(size / intrinsicWidth), Math.abs(size2 / intrinsicHeight));
            // 1073741824 is MeasureSpec.EXACTLY. Adding 0.5 rounds to the nearest pixel before
            // truncation.
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * min) + 0.5d)) + paddingLeft, 1073741824), MeasureSpec.makeMeasureSpec(((int) ((min * intrinsicHeight) + 0.5d)) + paddingTop, 1073741824));
        } else if (this.matchWidth) {
            double intrinsicWidth2 = (double) drawable.getIntrinsicWidth();
            if (intrinsicWidth2 > 0.0d) {
                // The width spec passes through unchanged. Example: 320 wide with a 160x90
                // drawable gives height 180.
                super.onMeasure(i, MeasureSpec.makeMeasureSpec(((int) (((((double) drawable.getIntrinsicHeight()) * size) / intrinsicWidth2) + 0.5d)) + paddingTop, 1073741824));
                return;
            }
            super.onMeasure(i, i2);
        } else if (this.matchHeight) {
            double intrinsicHeight2 = (double) drawable.getIntrinsicHeight();
            if (intrinsicHeight2 > 0.0d) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((((double) drawable.getIntrinsicWidth()) * size2) / intrinsicHeight2) + 0.5d)) + paddingLeft, 1073741824), i2);
                return;
            }
            super.onMeasure(i, i2);
        } else {
            super.onMeasure(i, i2);
        }
    }
}

/*
 * ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads styled
 * attributes once into final fields: which dimensions to match, an optional ancestor id and two
 * ratios. onMeasure takes the spec sizes minus padding, may cap them by a fraction of that
 * ancestor's size, then derives a dimension from the drawable's intrinsic size and hands exact
 * specs to ImageView's own measuring. With no drawable, no match flag, or a non-positive intrinsic
 * size it measures as a plain ImageView.
 */
package com.priteren.panduaniduladha;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchHeight;

    private final boolean matchWidth;
    private final int parentId;
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // dimensionToMatch is a bit set: 1 matches width, 2 matches height, 3 does both.
        this.matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0) & 1) == 1;
        this.matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0) & 2) == 2;
        // NO_ID means no ancestor cap. Both ratios default to 1.0.
        this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // The ancestor cap applies only when a parent id is set and at least one ratio differs
        // from 1.0; with both ratios at 1.0 the id is ignored.
        if (!(this.parentId == View.NO_ID || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            View parent = (View) getParent();
            // Walks up the ancestors until the id matches; if none matches, the spec sizes stay
            // uncapped.
            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        double parentWidth;
                        double maxHeight;
                        // A fixed layout size (above zero) is used first; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured size is used
                        // instead.
                        if (layoutParams.width > 0) {
                            parentWidth = layoutParams.width * this.widthRatio;
                        } else {
                            parentWidth = parent.getMeasuredWidth() * this.widthRatio;
                        }
                        double maxWidth = parentWidth - horizontalPadding;
                        if (layoutParams.height > 0) {
                            maxHeight = (layoutParams.height * this.heightRatio) - verticalPadding;
                        } else {
                            maxHeight = (parent.getMeasuredHeight() * this.heightRatio) - verticalPadding;
                        }
                        // Caps only shrink, and a non-positive cap is skipped. Example: ancestor
                        // width 1000, widthRatio 0.5, padding 20 gives maxWidth 480, so a content
                        // width of 680 becomes 480.
                        if (maxWidth > 0.0d && width > maxWidth) {
                            width = maxWidth;
                        }
                        if (maxHeight > 0.0d && height > maxHeight) {
                            height = maxHeight;
                        }
                    }
                    break;
                } else {
                    parent = (View) parent.getParent();
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.matchWidth && this.matchHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Taking the smaller scale makes the image fit inside both bounds. Example: content
            // 400x600, intrinsic 200x100 gives scales 2 and 6; 2 wins, so 400x200 plus padding.
            double scale = Math.min(Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));
            // Adding 0.5 rounds to the nearest pixel before truncation.
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * scale) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((scale * intrinsicHeight) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
        } else if (this.matchWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0.0d) {
                // The width spec passes on unchanged; the possibly capped width only sets the
                // height. Example: width 300, intrinsic 150x100 gives height 200 plus vertical
                // padding.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((drawable.getIntrinsicHeight() * width) / intrinsicWidth) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.matchHeight) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0.0d) {
                // Mirrors the width case: height 200 with intrinsic 100x50 gives width 400 plus
                // horizontal padding.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((drawable.getIntrinsicWidth() * height) / intrinsicHeight) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

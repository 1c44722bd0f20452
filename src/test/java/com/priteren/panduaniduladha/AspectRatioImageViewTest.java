/*
 * Builds the view from an attribute set, as XML inflation would, and gives it a 160x90 (16:9)
 * drawable. Each test measures it under chosen spec sizes and modes. The assertions fix how the
 * matched dimension drives the other one, and how a sized ancestor with the configured id caps the
 * result.
 */
package com.priteren.panduaniduladha;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Short aliases for the measure spec modes used below.
     */
    private static final int EXACTLY = View.MeasureSpec.EXACTLY;
    private static final int AT_MOST = View.MeasureSpec.AT_MOST;

    /** A view made from XML attributes, showing a 160x90 drawable. */
    private static AspectRatioImageView view(String match, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        // The flag takes "width", "height" or "width|height".
        attributes.addAttribute(R.attr.dimensionToMatch, match);
        if (widthRatio != null) {
            // The ratios only come together with the parent id; "@id/about" resolves to
            // R.id.about, the id the capping test gives the ancestor.
            attributes.addAttribute(R.attr.parentId, "@id/about");
            attributes.addAttribute(R.attr.widthRatio, widthRatio);
            attributes.addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet set = attributes.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(160);
        drawable.setIntrinsicHeight(90);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int widthMode, int height, int heightMode) {
        // Both specs are built from a size and a mode, as a parent's measure pass would hand them
        // down.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void matchesWidthHeightOrBoth() {
        AspectRatioImageView width = view("width", null, null);
        // Exact width 320 with the 16:9 drawable gives height 320 * 90 / 160 = 180; the at-most
        // height of 1000 does not bind.
        measure(width, 320, EXACTLY, 1000, AT_MOST);
        assertEquals(320, width.getMeasuredWidth());
        assertEquals(180, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", null, null);
        // Exact height 45 gives width 45 * 160 / 90 = 80.
        measure(height, 1000, AT_MOST, 45, EXACTLY);
        assertEquals(80, height.getMeasuredWidth());
        assertEquals(45, height.getMeasuredHeight());

        AspectRatioImageView both = view("width|height", null, null);
        // With both dimensions matched and only upper bounds, 300x90 already fits the drawable's
        // own 160x90, which is the expected size.
        measure(both, 300, AT_MOST, 90, AT_MOST);
        assertEquals(160, both.getMeasuredWidth());
        assertEquals(90, both.getMeasuredHeight());
    }

    @Test
    public void ancestorWithTheIdCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.about);
        AspectRatioImageView view = view("width|height", "0.5", "0.5");
        ancestor.addView(view);
        // The ancestor is never measured, so only its layout params carry its 400x180 size.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 180));
        // Ratios of 0.5 cap the size at 200x90; keeping 16:9, height 90 binds first and width
        // becomes 160, well below the 1000 limits.
        measure(view, 1000, AT_MOST, 1000, AT_MOST);
        assertEquals(160, view.getMeasuredWidth());
        assertEquals(90, view.getMeasuredHeight());
    }
}

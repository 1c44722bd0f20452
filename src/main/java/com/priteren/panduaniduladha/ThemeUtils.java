/*
 * Static helpers that resolve attributes of a context's theme into a resource id or a colour int.
 * getTitleColor and blendColor both read through getAttrColor, so an attribute the theme lacks
 * yields colour 0, which is fully transparent. getThemedContext lets callers read these values
 * under another theme.
 */
package com.priteren.panduaniduladha;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return the style resource an attribute of the theme points at, 0 when none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is that of the final style rather than an
        // attribute in between.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        // Callers pass the result to getTitleColor or blendColor to read colours under that theme
        // instead of the base one.
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * @return the colour of title text in the given (themed) context.
     */
    public static int getTitleColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * @return the colour halfway between the given one and the themed context's primary colour.
     */
    public static int blendColor(Context context, int color) {
        int background = getAttrColor(context, R.attr.colorPrimary);
        // Each channel, alpha included, is averaged with integer division rounding down; red 255
        // with red 0 gives 127, and a fully transparent primary colour halves the alpha.
        return Color.argb((Color.alpha(color) + Color.alpha(background)) / 2,
                (Color.red(color) + Color.red(background)) / 2,
                (Color.green(color) + Color.green(background)) / 2,
                (Color.blue(color) + Color.blue(background)) / 2);
    }

    /**
     * @return the colour an attribute of the theme gives, following colour state lists; 0 when none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A reference is read as a colour state list, and its default colour is taken.
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        // Otherwise the colour is stored inline in data.
        return value.data;
    }
}

/*
 * Reads the app's label, either as the label resource id from the application info or as the label
 * text itself.
 */
package com.priteren.panduaniduladha;

import android.content.Context;

/**
 * The app's label.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * @return the resource id of the app's label, 0 when it has none.
     */
    public static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @return the label with the given resource id, or the app's label when the id is 0 or -1.
     */
    public static String getLabel(Context context, int id) {
        // 0 and -1 both mean no explicit id, e.g. getLabel(context, 0) returns the package
        // manager's label for the app instead of calling getString(0).
        if (id != 0 && id != -1) {
            return context.getString(id);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}

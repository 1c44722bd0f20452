// STAND-IN for the analytics service, which is not available here. It is only the on/off switch
// the app reads and sets; nothing is collected or sent. Off at first.
package com.priteren.panduaniduladha;

import android.content.Context;

public final class AnalyticsHelper {
    private static boolean enabled;

    private AnalyticsHelper() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable(Context context) {
        enabled = false;
    }
}

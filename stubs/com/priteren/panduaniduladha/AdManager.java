// STAND-IN for the ad network's manager, which is not available here. It keeps the calls the app
// makes and shows no ad: the content ad layout stays empty.
package com.priteren.panduaniduladha;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void initialize() {
        // No ad network to start.
    }

    public static void showContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    public static void refresh() {
        // No ad to reload.
    }
}

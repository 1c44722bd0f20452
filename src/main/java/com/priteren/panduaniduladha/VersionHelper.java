/*
 * Reads this package's own PackageInfo with no flags; a missing package and a null versionName
 * both come back as "", so callers can show the result without checks.
 */
package com.priteren.panduaniduladha;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version from its manifest.
 */
public final class VersionHelper {
    private VersionHelper() {
    }

    /**
     * @return the manifest's versionName, "" when it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

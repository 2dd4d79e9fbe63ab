package com.drarivio.android.ui.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A dotted version number such as "1.2.3", compared number by number.
 */
public class Version {

    private final int[] mParts;

    public Version(String version) {
        String[] parts = version.trim().split("\\.");
        mParts = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Only the leading digits of a part count ("3-beta" is 3); a part without any is 0.
            String digits = parts[i].replaceFirst("^(\\d*).*$", "$1");
            mParts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    /**
     * The installed app's versionName.
     */
    public static Version current(Context context) {
        try {
            return new Version(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when this version is the same as or newer than the given minimum. Missing parts count
     * as 0, so "1.2" is compatible with "1.2.0".
     */
    public boolean isCompatibleWith(Version minimum) {
        int length = Math.max(mParts.length, minimum.mParts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < mParts.length ? mParts[i] : 0;
            int theirs = i < minimum.mParts.length ? minimum.mParts[i] : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return true;
    }
}

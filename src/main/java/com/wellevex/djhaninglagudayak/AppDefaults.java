/*
 * Resolves the app name that share text falls back on, from a string resource token or, failing
 * that, from the installed application label.
 */
package com.wellevex.djhaninglagudayak;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's defaults for shared texts: the app name is used when a track gives none.
 */
public final class AppDefaults {

    private AppDefaults() {
    }

    /** A token for getAppName: the resource id of the app's label (0 when it has none). */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int token) {
        // 0 (no label resource) and -1 (the value Audio540072 starts its token at) skip the
        // resource lookup and go straight to the label.
        if (token != 0 && token != -1) {
            try {
                return context.getString(token);
            } catch (Resources.NotFoundException e) {
                // Fall back to the label below.
            }
        }
        // loadLabel goes through the package manager, so it also returns a label given as plain
        // text rather than a resource.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}

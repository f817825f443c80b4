/*
 * Holds the application context of the last context passed in, so no Activity is kept alive by it;
 * passing null clears it.
 */
package com.dravavo.mraid;

import android.content.Context;

public final class AppContextHolder {
    private static Context context;

    public static void setContext(Context context) {
        AppContextHolder.context = context == null ? null : context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}

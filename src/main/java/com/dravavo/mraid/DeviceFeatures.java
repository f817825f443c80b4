/*
 * Answers two capability questions from a context: whether the device has telephony hardware, and
 * whether the app holds a location permission.
 */
package com.dravavo.mraid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Both answer false for a null context.
 */
public final class DeviceFeatures {

    public static boolean hasTelephony(Context context) {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasLocation(Context context) {
        return context != null
                && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
}

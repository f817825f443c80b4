/*
 * Fills two static coordinates from the most recent fix any enabled provider remembers, without
 * asking for a new one. Callers read latitude and longitude directly, and an update that finds
 * nothing leaves the earlier values in place.
 */
package com.dravavo.mraid;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.rixengine.base.AlxLogLevel;

/**
 * The newest last-known location; both stay null until one is known.
 */
public final class LocationCache {
    public static Double latitude;
    public static Double longitude;

    public static void update(Context context) {
        // Without either location permission getLastKnownLocation would throw, so the update is
        // skipped and old values stay.
        if (!DeviceFeatures.hasLocation(context)) {
            return;
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            // true limits the list to enabled providers.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Fix time decides; with equal times the provider listed first wins.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            if (newest != null) {
                latitude = newest.getLatitude();
                longitude = newest.getLongitude();
            }
        } catch (Exception e) {
            LogUtil.log(AlxLogLevel.MARK, "LocationCache", e);
        }
    }
}

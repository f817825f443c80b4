/*
 * Builds and caches a JavaScript statement that assigns mraid.allSupports, with one boolean per
 * feature. It also answers single-feature checks, which both that statement and the bridge's
 * supports call use.
 */
package com.dravavo.mraid;

import android.content.Context;
import android.text.TextUtils;

import com.rixengine.base.AlxLogLevel;

public class MraidUtils {
    /**
     * Null until buildSupportsScript succeeds; a failed build keeps the previous value.
     */
    private static String supportsScript;

    public static String getSupportsScript() {
        return supportsScript;
    }

    public static void buildSupportsScript(int disableFeatures) {
        try {
            String[] features = {
                    "sms",                // SMS supported by the context
                    "tel",                // Telephone supported by the context
                    "calendar",           // Calendar event supported by the context
                    "storePicture",       // Inline storage of images
                    "inlineVideo",        // Inline playing of video
                    "location",           // getLocation API
                    "vpaid"
            };

            // Bit constants[i] of disableFeatures forces features[i] to false, so the two arrays
            // must stay aligned in order and length. For example, 5 (1 plus 4) makes sms and
            // calendar false and checks the rest, giving "mraid.allSupports =
            // {sms:false,tel:...,calendar:false,...};". vpaid is always false because
            // isFeatureSupported has no case for it.
            final int[] constants = new int[]{1, 2, 4, 8, 16, 32, 64};
            StringBuilder feature = new StringBuilder();
            feature.append("mraid.allSupports = {");
            for (int i = 0; i < features.length; i++) {
                feature.append(features[i]).append(":");
                if ((disableFeatures & constants[i]) == constants[i]) {
                    feature.append("false");
                } else {
                    feature.append(isFeatureSupported(AppContextHolder.getContext(), features[i]));
                }
                if (i < features.length - 1){
                    feature.append(",");
                }
            }
            feature.append("};");
            LogUtil.log(AlxLogLevel.MARK, "MraidUtils", "Supported features: " + feature.toString());
            supportsScript = feature.toString();
        } catch (Exception e) {
            LogUtil.log(AlxLogLevel.MARK, "MraidUtils", e);
        }
    }

    public static boolean isFeatureSupported(Context context, String feature) {
        if (TextUtils.isEmpty(feature)) {
            return false;
        }
        // sms and tel both depend on telephony and location on DeviceFeatures.hasLocation.
        // storePicture, calendar and inlineVideo are always true, and empty or unknown names give
        // false.
        switch (feature) {
            case "sms":
            case "tel":
                return DeviceFeatures.hasTelephony(context);
            case "location": {
                return DeviceFeatures.hasLocation(context);
            }
            case "storePicture":
            case "calendar":
            case "inlineVideo": {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public static boolean isMraidJs(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Lowercasing makes the match case-insensitive, so a URL ending in MRAID.JS?x=1 also
        // counts.
        String lowerUrl = url.toLowerCase();
        if (lowerUrl != null) {
            return lowerUrl.contains("mraid.js");
        }
        return false;
    }


}

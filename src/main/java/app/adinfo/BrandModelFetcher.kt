/*
 * Builds a "BRAND::MODEL" string from Build fields, or an empty string on failure.
 */
package app.adinfo

import android.os.Build

internal object BrandModelFetcher : () -> String {
    override operator fun invoke() = runCatching { Build.BRAND + "::" + Build.MODEL }.getOrDefault("")
}

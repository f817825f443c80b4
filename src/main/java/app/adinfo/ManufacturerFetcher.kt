/*
 * Returns Build.MANUFACTURER, or an empty string if reading it throws.
 */
package app.adinfo

import android.os.Build

internal object ManufacturerFetcher : () -> String {
    override operator fun invoke() = runCatching { Build.MANUFACTURER }.getOrDefault("")
}

/*
 * Returns "tablet" or "phone" based on instance.isTablet(), or an empty string if that call
 * throws.
 */
package app.adinfo

internal object DeviceTypeFetcher : () -> String {
    override operator fun invoke() = runCatching { if (instance.isTablet()) "tablet" else "phone" }.getOrDefault("")
}

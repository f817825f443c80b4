/*
 * Returns instance.installTime(), falling back to 0 when the call throws.
 */
package app.adinfo

internal object IntValueFetcher : () -> Int {
    override operator fun invoke(): Int = runCatching { instance.installTime() }.getOrDefault(0)
}

/*
 * Returns instance.stringValue(), or an empty string when the call throws.
 */
package app.adinfo

internal object StringValueFetcher : () -> String {
    override operator fun invoke(): String = runCatching { instance.stringValue() }.getOrDefault("")
}

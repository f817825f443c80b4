/*
 * Returns instance.namedString(), or an empty string when the call throws.
 */
package app.adinfo

internal object NamedStringFetcher : () -> String {
    override operator fun invoke() = runCatching { instance.namedString() }.getOrDefault("")
}

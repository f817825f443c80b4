/*
 * Returns instance.floatValue(), falling back to 0f when the call throws.
 */
package app.adinfo

internal object FloatValueFetcher : () -> Float {
    override operator fun invoke(): Float = runCatching { instance.floatValue() }.getOrDefault(0f)
}

/*
 * Supplies DeviceInfoCollector's fetched float value, answering 0 whenever the call throws.
 */
package app.adinfo

object FloatSupplier : () -> Float {
    override fun invoke(): Float = runCatching {
        DeviceInfoCollector.instance.fetchFloat()
    }.getOrDefault(0f)
}

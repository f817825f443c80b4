/*
 * Supplies DeviceInfoCollector's appId, falling back to an empty string on any exception.
 */
package app.adinfo

object LabelSupplier : () -> String {
    override fun invoke(): String = runCatching {
        DeviceInfoCollector.instance.appId
    }.getOrDefault("")
}

/*
 * Supplies a string property of DeviceInfoCollector, giving an empty string if reading it throws.
 */
package app.adinfo

object StringSupplier : () -> String {
    override fun invoke(): String = runCatching {
        DeviceInfoCollector.instance.appsflyerId
    }.getOrDefault("")
}

/*
 * Reports DeviceInfoCollector's enabled flag, answering false whenever reading it throws.
 */
package app.adinfo

object BooleanSupplier : () -> Boolean {
    override fun invoke(): Boolean = runCatching {
        DeviceInfoCollector.instance.isEnabled()
    }.getOrDefault(false)
}

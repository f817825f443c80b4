/*
 * Looks up the device advertising ID and stores it in the shared reference, storing null whenever
 * the lookup throws.
 */
package app.adinfo

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlin.jvm.internal.Ref

internal class AdvertisingIdFetcher2(private val ref: Ref.ObjectRef<String?>) {
    fun fetch() {
        ref.element = runCatching {
            val context = DeviceInfoCollector.instance.context
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
        }.getOrNull()
    }
}

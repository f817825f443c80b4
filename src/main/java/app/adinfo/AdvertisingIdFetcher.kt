/*
 * Reads the "advertising_id" secure setting and writes it into a shared reference that the caller
 * reads once this suspend call returns.
 */
package app.adinfo

import android.content.Context
import android.provider.Settings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class AdvertisingIdFetcher(
    private val ref: Ref.ObjectRef<String?>,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // A thrown exception or an unset setting leaves null here, so readers must treat null as
        // absent.
        ref.element = runCatching {
            Settings.Secure.getString(context.contentResolver, "advertising_id")
        }.getOrNull()
    }
}

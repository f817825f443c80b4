package app.adinfo

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class AdvertisingIdLoader(private val context: Context) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Each call first replaces the stored id with the fetchAdvertisingId result, before the
        // fallback is considered.
        instance.setAdvertisingId(fetchAdvertisingId())
        // Fall back to the context-based lookup when the first source yields nothing
        if (instance.advertisingId.isNullOrEmpty()) {
            instance.setAdvertisingId(loadAdvertisingId(context))
        }
    }
}

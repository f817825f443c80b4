/*
 * Prefixes the OS release string with "Android ", returning an empty string if that fails.
 */
package app.adinfo

import android.os.Build

object AndroidVersionSupplier : () -> String {
    override fun invoke(): String = runCatching {
        "Android " + Build.VERSION.RELEASE
    }.getOrDefault("")
}

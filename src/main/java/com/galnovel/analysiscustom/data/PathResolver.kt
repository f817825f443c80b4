/*
 * Builds absolute paths inside the app's private files directory; one shared instance serves all
 * callers.
 */
package com.galnovel.analysiscustom.data

import android.content.Context
import java.io.File

class PathResolver private constructor() {

    companion object {
        val instance = PathResolver()
    }

    fun getPath(context: Context, name: String): String = File(context.filesDir, name).absolutePath
}

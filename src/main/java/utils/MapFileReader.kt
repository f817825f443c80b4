/*
 * Reads a whole text file in one call, turning any read error into null.
 */
package utils

import java.io.File

object MapFileReader {
    /**
     * The file's UTF-8 text, or null when it cannot be read.
     */
    fun read(path: String): String? = runCatching { File(path).readText(Charsets.UTF_8) }.getOrNull()
}

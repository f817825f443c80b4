/*
 * Digests text with MD5; %02x pads each byte to two digits, so byte 10 gives 0a and byte -1 gives
 * ff.
 */
package utils

import java.security.MessageDigest

object HashUtil {
    /**
     * Lowercase hex MD5 of the UTF-8 bytes, 32 characters.
     */
    fun hash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}

/*
 * Turns the encrypted event map text back into its plain string in one call.
 */
package utils

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The event map file format: Base64 text (line breaks allowed) of AES/ECB/PKCS5Padding, keyed by
 * the UTF-8 bytes of the caller's key (16, 24 or 32 bytes).
 */
object MapCipher {
    /**
     * Null on any failure: bad Base64, a key of the wrong length, or the wrong key.
     */
    fun decrypt(content: String, key: String): String? = runCatching {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The key bytes are used directly, with no derivation, so their UTF-8 length picks
        // AES-128, 192 or 256.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
        String(cipher.doFinal(Base64.getMimeDecoder().decode(content)), Charsets.UTF_8)
    }.getOrNull()
}

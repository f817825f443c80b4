/*
 * Copies one key from a source JSON object into a target, renaming it when the map has an entry
 * for that key.
 */
package app.adinfo

import org.json.JSONObject

internal class JsonKeyCopier(
    private val map: Map<String, String>,
    private val source: JSONObject,
    private val target: JSONObject
) : (String) -> Unit {
    override operator fun invoke(key: String) {
        val newKey = map[key] ?: key
        // With map {"a" to "b"}, source's "a" lands in target as "b"; a missing source key makes
        // get throw.
        target.put(newKey, source[key])
    }
}

/*
 * Invoked once per key, copying that key's JSON value into the referenced map.
 */
package app.adinfo

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Копирует параметр из JSONObject в map.
 */
internal class JsonParamCopier(
    private val json: JSONObject,
    private val map: Ref.ObjectRef<MutableMap<String, String>>
) : (String) -> Unit {
    override fun invoke(paramKey: String) {
        map.element.run {
            // Throws JSONException if the key is missing; a repeated key overwrites the earlier
            // entry.
            put(paramKey, json.getString(paramKey))
        }
    }
}

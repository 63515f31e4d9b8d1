/*
 * Parses one JSON object into a CookieItem, returning null and logging when the text is malformed
 * or any of the three fields reads as null. It is a function object, so the repository passes it
 * straight to parseJsonMap.
 */
package app.cookies

import android.util.Log
import app.extensions.ExtensionsKt.getJsonText
import com.fasterxml.jackson.databind.ObjectMapper

object CookieItemJsonParser : (String) -> CookieItem? {
    override fun invoke(json: String): CookieItem? {
        return runCatching {
            val jsonNode = ObjectMapper().readTree(json)

            val domainAndPath = getJsonText(jsonNode, "domainAndPath")
            val name = getJsonText(jsonNode, "name")
            val setCookieHeader = getJsonText(jsonNode, "setCookieHeader")

            // Throwing sends missing fields down the same logged-null path as parse errors.
            if (domainAndPath == null || name == null || setCookieHeader == null) {
                throw Exception("Null value when trying to create CookieItem")
            }

            CookieItem(domainAndPath, name, setCookieHeader)
        }.getOrElse {
            Log.e("CookieItem", "Error creating CookieItem from JSON", it)
            null
        }
    }
}

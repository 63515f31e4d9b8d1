/*
 * Keeps the cookie list in memory and mirrors it to shared preferences under one key. The stored
 * value is a JSON array of strings, each string being a JSON object for one cookie. The list is
 * loaded once on construction, and every add rewrites the whole stored array.
 */
package app.cookies

import android.content.SharedPreferences
import android.util.Log
import app.extensions.ExtensionsKt.parseJsonMap
import com.fasterxml.jackson.databind.ObjectMapper

class CookieItemRepository(
    val sharedPreferencesProvider: () -> SharedPreferences
) {
    val cookieItemData: CookieItemData

    init {
        val sharedPreferences = sharedPreferencesProvider()
        val jsonString = sharedPreferences.getString("cookie_item_repository_data", null)
        // Any failure while loading falls back to an empty set rather than failing construction;
        // items the parser rejects are dropped by filterNotNull.
        cookieItemData = jsonString?.let {
            try {
                val cookieItems = parseJsonMap(jsonString, CookieItemJsonParser)
                CookieItemData(cookieItems.filterNotNull().toMutableList())
            } catch (e: Throwable) {
                Log.e("CookieItemData", "Error creating CookieItemData from JSON", e)
                null
            }
        } ?: CookieItemData()
    }

    @Synchronized
    fun addCookie(cookieItem: CookieItem) {
        synchronized(cookieItemData.cookieItems) {
            // An item with the same domain, path and name is replaced, so its new header is kept.
            cookieItemData.cookieItems.remove(cookieItem)
            cookieItemData.cookieItems.add(cookieItem)
        }

        // Runs outside the collection lock but still under the method's lock on the repository.
        persist()
    }

    /**
     * Takes no lock of its own; both callers shown hold the repository's monitor while calling it.
     */
    fun persist() {
        // SharedPreferences.apply writes in the background, so the data may not be on disk yet
        // when persist returns.
        sharedPreferencesProvider().edit().apply {
            putString(
                "cookie_item_repository_data",
                ObjectMapper().writeValueAsString(
                    cookieItemData.cookieItems.map { cookieItem ->
                        ObjectMapper().let { objectMapper ->
                            objectMapper.createObjectNode().apply {
                                put("domainAndPath", cookieItem.domainAndPath)
                                put("name", cookieItem.name)
                                put("setCookieHeader", cookieItem.setCookieHeader)
                            }.let {
                                objectMapper.writeValueAsString(it)
                            }
                        }
                    }
                )
            )
        }.apply()
    }
}

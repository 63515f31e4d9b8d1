/*
 * Lets code built on java.net's CookieManager read request cookies from the WebView cookie store.
 */
package app.cookies

import java.net.CookieManager
import java.net.CookieStore
import java.net.URI

class CookieManagerCookieJarAdapter(
    private val androidCookieManager: android.webkit.CookieManager
) : CookieManager() {
    override fun get(uri: URI?, requestHeaders: Map<String, List<String>>?): Map<String, List<String>> {
        // A null URI, or a URI with no cookies, yields an empty map rather than a Cookie entry;
        // otherwise the single joined cookie string is the only value.
        val uriStr = uri?.toString() ?: return mapOf()

        return mutableMapOf<String, List<String>>().apply {
            androidCookieManager.getCookie(uriStr)?.let {
                put("Cookie", listOf(it))
            }
        }
    }

    override fun put(
        uri: URI?,
        responseHeaders: Map<String, List<String>>?
    ) {

    }

    override fun getCookieStore(): CookieStore {
        throw UnsupportedOperationException()
    }
}

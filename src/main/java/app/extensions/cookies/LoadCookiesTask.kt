package app.extensions.cookies

import app.cookies.CookieManagerProvider
import kotlinx.coroutines.CoroutineScope

/**
 * Sets the stored cookies of the callback's URL on the WebView cookie manager, then runs the
 * callback. Each cookie name is looked up by host, then by each longer path prefix.
 */
class LoadCookiesTask(private val callback: CookieCallback) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val url = callback.url
        val cookieItemData = CookieManagerProvider.cookieItemRepository.cookieItemData
        val cookieItems = synchronized(cookieItemData.cookieItems) { cookieItemData.cookieItems.toList() }

        for (name in cookieItems.map { it.name }.distinct()) {
            cookieItemData.findCookie(cookieItems, url, name)?.let {
                CookieManagerProvider.androidCookieManager.setCookie(url.toString(), it.setCookieHeader)
            }
        }

        callback()
    }
}

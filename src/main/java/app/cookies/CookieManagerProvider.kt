package app.cookies

import android.webkit.CookieManager
import app.extensions.config.AppConfig
import kotlin.coroutines.suspendCoroutine

/**
 * The WebView cookie manager and the repository of stored cookie items, shared by the app.
 */
object CookieManagerProvider {
    val androidCookieManager: CookieManager
        get() = CookieManager.getInstance()

    /**
     * Cookie items kept in the "cookies" preferences.
     */
    val cookieItemRepository by lazy {
        CookieItemRepository { AppConfig.getSharedPreferences("cookies") }
    }

    /**
     * Removes every WebView cookie and then, in ClearCookiesCallback, the stored items; returns
     * once both are gone.
     */
    suspend fun removeAllCookies() = suspendCoroutine<Unit> { continuation ->
        androidCookieManager.removeAllCookies(ClearCookiesCallback<Unit>(continuation))
    }
}

/*
 * Finishes cookie removal: it flushes the WebView cookie store, empties and saves the mirrored
 * cookie list, then resumes the waiting coroutine.
 */
package app.cookies

import android.webkit.ValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ClearCookiesCallback<T>(val continuation: Continuation<Unit>) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        CookieManagerProvider.androidCookieManager.flush()

        // Locking the repository object matches addCookie's @Synchronized lock, so a clear cannot
        // interleave with an add.
        synchronized(CookieManagerProvider.cookieItemRepository) {
            CookieManagerProvider.cookieItemRepository.cookieItemData.cookieItems.clear()
            CookieManagerProvider.cookieItemRepository.persist()
        }

        continuation.resume(Unit)
    }
}

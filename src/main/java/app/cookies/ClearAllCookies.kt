/*
 * Removes all cookies through the provider, then runs the optional completion callback.
 */
package app.cookies

suspend fun clearAllCookies(onComplete: (() -> Unit)?) {
    CookieManagerProvider.removeAllCookies()

    onComplete?.invoke()
}

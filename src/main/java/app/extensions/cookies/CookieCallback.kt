package app.extensions.cookies

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import okhttp3.HttpUrl

/**
 * Carries the URL whose cookies are loaded, and resumes [continuation] once they are.
 */
class CookieCallback(val url: HttpUrl, private val continuation: Continuation<Unit>) : () -> Unit {
    override fun invoke() = continuation.resume(Unit)
}

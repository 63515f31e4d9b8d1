/*
 * Tests the cookie layer. CookieItemRepository persists items as a JSON list in the "cookies"
 * preferences, and a lookup picks the best item for a URL. An adapter exposes WebView
 * CookieManager cookies as a request-header map. clearAllCookies empties both stores.
 * resolveLastUsedUrl copies the last used host's stored cookies into CookieManager. The @Before
 * step clears everything, so the shared repository and CookieManager start empty in each test.
 */
package app.cookies

import android.webkit.CookieManager
import app.extensions.ExtensionsKt.resolveLastUsedUrl
import app.extensions.config.AppConfig
import java.net.URI
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CookiesTest {
    /**
     * This is the process-wide instance, so it is the same object that clearAllCookies and
     * resolveLastUsedUrl act on.
     */
    private val repository = CookieManagerProvider.cookieItemRepository
    private val cookieManager = CookieManager.getInstance()

    @Before
    fun clear() = runBlocking { clearAllCookies(null) }

    @Test
    fun itemsPersistAsJsonAndBadEntriesAreDropped() {
        repository.addCookie(CookieItem("a.com/", "s", "s=1"))
        // A new value of the same cookie replaces the old one, in a loaded list too.
        repository.addCookie(CookieItem("a.com/", "s", "s=2"))
        val prefs = AppConfig.getSharedPreferences("cookies")
        val json = prefs.getString("cookie_item_repository_data", null)!!
        // Appends two extra string elements, "{}" and "[", to the stored JSON array. A repository
        // loading this data must skip entries it cannot parse instead of failing.
        prefs.edit().putString("cookie_item_repository_data", json.replace("]", ",\"{}\",\"[\"]")).commit()
        // A fresh repository reading the same preferences holds only the one valid item, whose
        // value is the newest, "s=2".
        val loaded = CookieItemRepository { prefs }
        assertEquals("s=2", loaded.cookieItemData.cookieItems.single().setCookieHeader)
        // Replacement by host path and name also works on a list that was loaded rather than built
        // in memory.
        loaded.addCookie(CookieItem("a.com/", "s", "s=3"))
        assertEquals("s=3", loaded.cookieItemData.cookieItems.single().setCookieHeader)
    }

    @Test
    fun lookupTriesHostThenLongerPaths() {
        val items = listOf(CookieItem("a.com/x/y", "s", "2"), CookieItem("a.com/x", "s", "1"), CookieItem("a.com/", "t", "0"))
        assertEquals("1", CookieItemData().findCookie(items, "https://a.com/x/y".toHttpUrl(), "s")?.setCookieHeader)
    }

    @Test
    fun adapterReadsWebViewCookiesAndClearingRemovesAll() {
        cookieManager.setCookie("https://a.com", "k=v")
        val adapter = CookieManagerCookieJarAdapter(cookieManager)
        // The incoming header map is empty, so the result holds only CookieManager's value for
        // that host under "Cookie".
        assertEquals(mapOf("Cookie" to listOf("k=v")), adapter.get(URI("https://a.com/p"), mapOf()))
        repository.addCookie(CookieItem("a.com/", "k", "k=v"))
        var done = false
        // clearAllCookies suspends until it finishes, then runs its callback. Both the callback
        // flag and the emptied repository are checked together.
        runBlocking { clearAllCookies { done = true } }
        assertTrue(done && repository.cookieItemData.cookieItems.isEmpty())
    }

    @Test
    fun lastUsedUrlLoadsItsHostCookies() {
        repository.addCookie(CookieItem("a.com/", "s", "s=1; Path=/"))
        repository.addCookie(CookieItem("b.com/", "t", "t=2"))
        val config = AppConfig.getSharedPreferences("app_config")
        config.edit().putString("lastUsedUrl", "https://a.com/x?q").commit()
        // Calls the continuation-style function from a real coroutine so it may suspend while
        // cookies are applied.
        runBlocking { suspendCoroutineUninterceptedOrReturn<Unit> { resolveLastUsedUrl(it) } }
        // Only the a.com item is applied, and CookieManager returns just name=value without the
        // Path attribute.
        assertEquals("s=1", cookieManager.getCookie("https://a.com/"))
        config.edit().putString("lastUsedUrl", "a.com").commit()
        // A stored URL without a scheme makes the function return Unit at once instead of
        // suspending, so this dummy continuation is never resumed.
        assertSame(Unit, resolveLastUsedUrl(Continuation<Unit>(EmptyCoroutineContext) {}))
    }
}

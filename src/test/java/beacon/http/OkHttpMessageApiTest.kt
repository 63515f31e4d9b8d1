/*
 * Drives the repository's messages request against a MockWebServer. The session stored in the
 * "app_config" preferences is used while its token_expires is later than now; otherwise a register
 * POST to the serverUrl setting runs first. The GET's JSON then becomes messages, which are
 * returned, stored and sent to messageFlow listeners. Failures are thrown as GeofenceException and
 * also reach errorFlow listeners, carrying the HTTP status, or zero when parsing or the connection
 * fails.
 */
package beacon.http

import app.dependencies.EntryPointDependenciesImpl
import app.extensions.config.AppConfig
import app.geofence.error.GeofenceException
import app.message.model.Message
import app.place.converter.messageItem
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import welbemex.kurogo.application.KurogoApplication

/**
 * The messages request as the app joins it: session from the preferences or the register request,
 * then the GET, parse, convert, store and tell.
 */
@RunWith(RobolectricTestRunner::class)
class OkHttpMessageApiTest {
    /**
     * With fail-fast set, a request past the enqueued responses gets a failure reply at once
     * instead of waiting, so an unexpected extra request cannot hang the test.
     */
    private val server = MockWebServer().apply { (dispatcher as QueueDispatcher).setFailFast(true) }
    /**
     * The base URL loses its trailing slash, so "$host/hello" and the session's messaging_url join
     * their paths with a single slash.
     */
    private val host = server.url("").toString().trimEnd('/')
    private val preferences by lazy { AppConfig.getSharedPreferences("app_config") }
    private val repository by lazy { EntryPointDependenciesImpl(RuntimeEnvironment.getApplication()).getMessageRepository() }
    private var hellos = 0

    @Before
    fun setUp() {
        // commit writes synchronously, unlike apply, so the register URL is in place before the
        // repository reads it.
        preferences.edit().putString("serverUrl", "$host/hello").commit()
        // Counts hello-complete events; in these tests the count rises only after a successful
        // register.
        KurogoApplication.getApplication().helloRequestCompleteEvent.addListener { hellos++ }
    }

    @After
    fun shutDown() = server.shutdown()

    /**
     * These are seconds since the epoch, the unit of token_expires: now - 1 is already expired,
     * and now + 3600 is an hour ahead.
     */
    private val now = System.currentTimeMillis() / 1000

    private fun session(tokenExpires: Long) =
        """{"app_id":"app","target_type":"mobile","messaging_url":"$host","device_id":"d1","token":"t1","token_expires":$tokenExpires}"""

    @Test
    fun registersWhenTheSessionExpiredThenFetchesAndStoresMessages() = runBlocking {
        // A stored session whose token has expired is not used.
        preferences.edit().putString("communicateSessionData", session(now - 1)).commit()
        // Responses are served in queue order: first the register reply with the fresh token t1,
        // then the list holding m1.
        server.enqueue(MockResponse().setBody(session(now + 3600)))
        server.enqueue(MockResponse().setBody("""{"data":[${messageItem("m1", "leaving")}]}"""))
        val heard = mutableListOf<Collection<Message>>()
        repository.messageFlow.addListener { heard += it }

        // One call makes both requests. The result, the single messageFlow emission and a later
        // getMessages all hold m1.
        val messages = repository.forceRemoteGetMessages()

        assertEquals(listOf("m1"), messages.map { it.id })
        assertEquals(listOf(messages), heard)
        assertEquals(1, hellos)
        assertEquals(listOf("m1"), repository.getMessages().map { it.id })
        // Requests are taken in the order they were sent. The register comes first, then the GET,
        // which carries the new token and the v3 Accept type.
        with(server.takeRequest()) { assertEquals("POST /hello/register", "$method $path") }
        with(server.takeRequest()) {
            assertEquals("GET /api/applications/app/mobile/proximity/messages", "$method $path")
            assertEquals("Bearer t1", getHeader("Authorization"))
            assertEquals("application/vnd.modo.communicate.v3", getHeader("Accept"))
        }
    }

    @Test
    fun errorsCarryTheStatusOrZeroForParseAndTransportFailures() = runBlocking {
        preferences.edit().putString("communicateSessionData", session(now + 3600)).commit()
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"m1"}]}"""))
        val codes = mutableListOf<Int>()
        repository.errorFlow.addListener { codes += it.code }

        // The first call gets a 503. The second gets a 200 whose item has only an id and fails to
        // parse. The third meets a closed server. Each call throws, so runBlocking is needed
        // inside the non-suspending assertThrows lambda.
        repeat(3) {
            // The third request finds no server.
            if (it == 2) server.shutdown()
            assertThrows(GeofenceException::class.java) { runBlocking { repository.forceRemoteGetMessages() } }
        }

        // Only the HTTP failure keeps its status; the parse failure and the transport failure both
        // report code 0.
        assertEquals(listOf(503, 0, 0), codes)
        // The stored session was used without registering.
        assertEquals("GET", server.takeRequest().method)
    }

    @Test
    fun aFailedRegisterEndsTheFetchWithoutSession() = runBlocking {
        // With no session stored, the first request is the register, and it fails with 500.
        server.enqueue(MockResponse().setResponseCode(500))

        assertThrows(Exception::class.java) { runBlocking { repository.forceRemoteGetMessages() } }

        // Nothing is stored, the hello event never fires and the messages GET is never sent, so
        // the server saw exactly one request.
        assertEquals(0, hellos)
        assertNull(preferences.getString("communicateSessionData", null))
        assertEquals(1, server.requestCount)
    }
}

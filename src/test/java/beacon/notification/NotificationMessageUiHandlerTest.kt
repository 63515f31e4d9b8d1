/*
 * Runs NotificationMessageUiHandler, wrapped in MessageStoringHandler, against Robolectric's
 * notification shadow. A message is posted as a notification whose id comes from its UUID, and an
 * image fetched from a MockWebServer adds the big-picture layout. The log handler receives only
 * messages that the inner handler accepted. Images that stall past the timeout or fail are left
 * out, and the notification is still posted. Work runs on GlobalScope, so results are polled for
 * rather than awaited.
 */
package beacon.notification

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import app.beacon.MessageStoringHandler
import app.dependencies.DownloadImageRef
import app.message.GlideHolder
import app.message.model.Message
import app.messages.MessageHandler
import edu.psu.pennstatego.R
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.GlobalScope
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationMessageUiHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val logged = mutableListOf<Message>()
    /**
     * Records each handled message; it is synchronized because handle runs on GlobalScope threads
     * while the test reads the list.
     */
    private val logApi = object : MessageHandler {
        override suspend fun handle(message: Message) {
            synchronized(logged) { logged += message }
        }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun message(id: String, body: String?, imageUrl: String?) = Message(
        id,
        Message.MessageType.PROXIMITY_MESSAGE,
        Message.Trigger(null, null, false, Message.Trigger.TriggerType.ENTER, null, null),
        Message.Content("Sale", body, null, imageUrl, null),
        arrayListOf(),
        arrayListOf()
    )

    /** The UI handler as EntryPointDependenciesImpl builds it. */
    private fun uiHandler(timeoutSeconds: Long, inner: MessageUiHandler? = null) = MessageStoringHandler(
        logApi,
        inner ?: NotificationMessageUiHandler(context, GlobalScope, timeoutSeconds, DownloadImageRef(GlideHolder(context))),
        GlobalScope
    )

    /**
     * Polls get up to 300 times, 20 ms apart, which is about six seconds. Between tries it runs
     * tasks posted to the main looper, and it returns the first non-null value.
     */
    private fun <T> await(get: () -> T?): T {
        repeat(300) {
            get()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun awaitNotification(id: Int): Notification =
        await { shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(id) }

    @Test
    fun triggeredMessageIsPostedWithItsImageOpensTheActivityAndIsLogged() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png.toByteArray())))
        val uuid = "123e4567-e89b-12d3-a456-426614174000"
        val message = message(uuid, "Half off today", server.url("/sale.png").toString())

        assertTrue(uiHandler(10).displayMessage(message))

        // The notification id is the UUID's most significant bits cut to an Int:
        // 0x123e4567e89b12d3 keeps its low 32 bits, 0xe89b12d3.
        val notification = awaitNotification(UUID.fromString(uuid).mostSignificantBits.toInt())
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        assertEquals("Half off today", notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        assertEquals("Half off today", notification.tickerText?.toString())
        // The expanded big-picture layout is only there when the image arrived.
        assertEquals(R.layout.notification_big_picture_and_text_expanded, notification.bigContentView.layoutId)
        // Tapping opens ProximityActivity with the message as its "message" extra.
        val tapIntent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(message, tapIntent.getParcelableExtra<Message>("message"))
        assertEquals("com.welbemex.beacon.ProximityActivity", tapIntent.component?.className)
        // Logging follows display asynchronously, so an empty list is turned into null to keep
        // polling.
        assertEquals(listOf(message), await { synchronized(logged) { logged.toList().ifEmpty { null } } })
    }

    @Test
    fun slowOrFailedImageIsDroppedAndNonUuidIdPostsAsZeroWithTitleAsTicker() {
        // NO_RESPONSE stalls the first image request, so only the one-second timeout ends it; the
        // 404 is served to the second message.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        server.enqueue(MockResponse().setResponseCode(404))

        uiHandler(1).displayMessage(message("spring-sale", null, server.url("/slow.png").toString()))

        // An id that isn't a UUID gives notification id 0, and with no body the title is used as
        // the ticker.
        val notification = awaitNotification(0)
        assertEquals("Sale", notification.tickerText?.toString())
        assertNull(notification.bigContentView)
        // A failed image is given up at once, long before the timeout.
        uiHandler(60).displayMessage(message("00000000-0000-0001-0000-000000000000", "b", server.url("/gone.png").toString()))
        // That id's most significant bits are 1, so its notification id is 1.
        assertNull(awaitNotification(1).bigContentView)
    }

    @Test
    fun messageTheInnerHandlerDeclinesIsNotLogged() {
        val declining = object : MessageUiHandler {
            override fun displayMessage(message: Message) = false
        }

        // displayMessage passes on the inner handler's false, and the log API is not called.
        assertFalse(uiHandler(1, declining).displayMessage(message("x", "b", null)))
        // Logging would happen on GlobalScope, so a short sleep gives it time to run before the
        // check that none happened.
        Thread.sleep(200)
        assertTrue(logged.isEmpty())
    }
}

/*
 * Posts a message view through OkHttpMessageLogApi and checks the request it sends. The session
 * supplier gives the messaging_url, device id and bearer token, and the clock supplier gives
 * viewed_at. The message id goes in the path and the rest in the query. A second view checks that
 * the connection is reused once the first reply has been read.
 */
package beacon.http

import app.communicate.CommunicateRequestFactory
import app.beacon.infoLogger
import app.communicate.CommunicateSessionData
import app.messages.MessageResponseDataItem
import app.messages.MessagesResponse
import app.place.converter.convert
import app.place.converter.messageItem
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class OkHttpMessageLogApiTest {
    @Test
    fun postsTheViewWithMessageIdDeviceAndTime() = runBlocking {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setBody("{}"))
        val logged = LinkedBlockingQueue<String>()
        val logger = infoLogger
        // infoLogger is swapped for one that queues each line, so the test can wait until the
        // reply has been handled; the old logger is restored at the end.
        infoLogger = { _, line, _ -> logged += line }
        val host = server.url("").toString().trimEnd('/')
        val session = CommunicateSessionData("app", "mobile", host, "d1", "t1", Long.MAX_VALUE)
        val message = convert(MessagesResponse(listOf(MessageResponseDataItem.parse(messageItem("m1", "leaving"))))).single()

        OkHttpMessageLogApi(CommunicateRequestFactory(), { session }, { "2024-01-05T10:00:00Z" }).handle(message)

        with(server.takeRequest(10, TimeUnit.SECONDS)!!) {
            assertEquals("POST", method)
            assertEquals(
                "/api/applications/app/mobile/proximity/messages/m1/views" +
                    "?platform=android&device_id=d1&viewed_at=2024-01-05T10:00:00Z",
                path
            )
            assertEquals("Bearer t1", getHeader("Authorization"))
        }
        // Once the reply is logged its connection is free, so the next view goes over it.
        logged.poll(10, TimeUnit.SECONDS)
        OkHttpMessageLogApi(CommunicateRequestFactory(), { session }, { "2024-01-05T10:00:01Z" }).handle(message)
        // A sequenceNumber of 1 marks the second request on one connection, so the first
        // connection went back to the pool and was reused.
        assertEquals(1, server.takeRequest(10, TimeUnit.SECONDS)!!.sequenceNumber)
        infoLogger = logger
        server.shutdown()
    }
}

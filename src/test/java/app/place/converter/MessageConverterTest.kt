/*
 * Tests convert, which turns a parsed JSON:API MessagesResponse into Message models; messageItem
 * builds one server item. The checks cover type and trigger mapping, start_at into epoch seconds,
 * related places resolved through meta, content fields, and rejection of a wrong beacon geometry
 * or missing relationships.
 */
package app.place.converter

import app.beacon.common.Beacon
import app.geofence.model.Geofence
import app.message.model.Message
import app.messages.MessageResponseDataItem
import app.messages.MessagesResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * One JSON:API message item as the server sends it, related to beacon "b1" and geofence "g1"
 * (and to "gone", which meta does not list); meta also lists "b2", related to no message.
 */
fun messageItem(id: String, triggerWhen: String, beaconGeometry: String = "Point", link: String = " ") = """
    {"id":"$id","type":"proximity_message",
     "attributes":{"start_at":"2024-01-01T00:00:00Z","trigger_when":"$triggerWhen",
       "content":{"title":"T $id","link":"$link","image":{"url":"https://x/i.png","alt_text":"alt"}}},
     "relationships":{"beacons":{"data":[{"id":"b1","type":"beacon"}]},
       "geofences":{"data":[{"id":"g1","type":"geofence"},{"id":"gone","type":"geofence"}]}},
     "meta":{
       "beacons":{"data":[
         {"id":"b1","type":"beacon","attributes":{"uuid":"u1","major_identifier":1,"minor_identifier":2,
           "geometry":{"type":"$beaconGeometry","coordinates":[13.4,52.5]}}},
         {"id":"b2","type":"beacon","attributes":{"uuid":"u2","major_identifier":3,"minor_identifier":4,
           "geometry":{"type":"Point","coordinates":[0,0]}}}]},
       "geofences":{"data":[
         {"id":"g1","type":"geofence","attributes":{"geometry":{"type":"Circle","coordinates":[13.4,52.5],"radius":50}}}]}}}
"""

class MessageConverterTest {
    /**
     * Each string is parsed into one response item, and the converted messages come back in input
     * order.
     */
    private fun convertItems(vararg items: String) =
        convert(MessagesResponse(items.map { MessageResponseDataItem.parse(it) })).toList()

    @Test
    fun convertsPlacesTriggerAndContent() {
        // Destructuring follows input order. " leaving " with spaces still maps to EXIT, so the
        // trigger text is trimmed.
        val (leaving, entering) = convertItems(messageItem("m1", " leaving "), messageItem("m2", "entering"))

        assertEquals("m1", leaving.id)
        assertEquals(Message.MessageType.PROXIMITY_MESSAGE, leaving.type)
        assertEquals(Message.Trigger.TriggerType.EXIT, leaving.trigger.type)
        assertEquals(Message.Trigger.TriggerType.ENTER, entering.trigger.type)
        // start_at becomes epoch seconds, and with no end given the end is null.
        assertEquals(1704067200L, leaving.trigger.startTimestampSeconds)
        assertNull(leaving.trigger.endTimestampSeconds)
        // Only related places that meta lists; coordinates are longitude first.
        assertEquals(listOf(Beacon("u1", 1, 2, 52.5, 13.4)), leaving.beacons)
        assertEquals(listOf(Geofence("g1", 52.5, 13.4, 50f)), leaving.geofences)
        // The blank link " " comes out null, and the missing body is null. The image url and alt
        // text are carried over.
        assertEquals(Message.Content("T m1", null, null, "https://x/i.png", "alt"), leaving.content)
    }

    @Test
    fun rejectsWrongGeometryAndMissingParts() {
        // A beacon with Polygon geometry makes the whole conversion throw instead of skipping that
        // beacon.
        assertThrows(Exception::class.java) { convertItems(messageItem("m1", "leaving", beaconGeometry = "Polygon")) }
        // A message without relationships can't be parsed.
        assertThrows(Exception::class.java) {
            MessageResponseDataItem.parse("""{"id":"m","type":"proximity_message","attributes":{"content":{"title":"t"}}}""")
        }
    }
}

package app.place.converter

import app.beacon.common.Beacon
import app.geofence.model.Geofence
import app.location.Coordinates
import app.message.model.Message
import app.messages.MessagesResponse
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Converts a [MessagesResponse] to a collection of [Message]s.
 */
fun convert(messagesResponse: MessagesResponse): Collection<Message> {
  // Produces one Message per response entry, in response order.
  return messagesResponse.response.map { responseData ->

    val type = responseData.type.let {
      // Any other type string maps to UNKNOWN instead of failing.
      when (it) {
        "proximity_message" -> Message.MessageType.PROXIMITY_MESSAGE
        else -> Message.MessageType.UNKNOWN
      }
    }

    val attributes = responseData.attributes
    // A missing or unparseable date becomes a null bound instead of aborting the conversion.
    val startTimestampSeconds = TimestampParser.parseToEpochSeconds(attributes.startDateTime)
    val endTimestampSeconds = TimestampParser.parseToEpochSeconds(attributes.endDateTime)
    val isForegroundOnly = attributes.isForegroundOnly ?: false

    // Only "leaving" gives EXIT, with surrounding whitespace ignored; anything else, including
    // null, gives ENTER.
    val trigger = Message.Trigger(
      startTimestampSeconds,
      endTimestampSeconds,
      isForegroundOnly,
      when (attributes.triggerWhen?.trim()) {
        "leaving" -> Message.Trigger.TriggerType.EXIT
        else -> Message.Trigger.TriggerType.ENTER
      },
      attributes.triggerDistanceMeters,
      attributes.minimumRecurringSeconds
    )

    val contentAttributes = attributes.content
    val content = Message.Content(
      contentAttributes.title,
      contentAttributes.body,
      contentAttributes.link?.run {
        // A blank link becomes null, so empty strings never reach Content.
        takeIf { isNotBlank() }
      },
      contentAttributes.image?.url,
      contentAttributes.image?.alt_text
    )

    // Get a list of beacons related to this Message
    val beacons = responseData.relationships.beacons.data.map { it.id }
      .let { beaconIds ->
        // From the list of all beacons in the response metadata, filter for the ones
        // that are also related to this message
        responseData.meta.beacons.data
          .filter { it.type == "beacon" && beaconIds.contains(it.id) }
          // Convert these PlaceResponseItems to Beacons
          .map {
            if (it.type != "beacon") throw Exception("Attempting to convert PlaceResponseItem " +
              "of type ${it.type} to Beacon")
            // Jackson get returns null for an absent field, so a missing uuid, identifier or
            // geometry throws here.
            val jsonNode = ObjectMapper().readTree(it.attributesJson)
            val uuid = jsonNode.get("uuid").asText()
            val majorIdentifier = jsonNode.get("major_identifier").asInt()
            val minorIdentifier = jsonNode.get("minor_identifier").asInt()

            // Convert the geometry property from a JSON string to a real JSON object
            val geometryAsString = jsonNode.get("geometry").toString()
            val objectMapper = ObjectMapper()
            val geometry = objectMapper.readTree(geometryAsString)
            // Only Point geometry is accepted; anything else throws and aborts the whole
            // conversion.
            if (geometry.get("type").asText() != "Point") {
              throw Exception("JSON is not a GeoJson type of Point: $geometryAsString")
            }
            val coordinates = Coordinates.parse(geometry, objectMapper)

            Beacon(
              uuid,
              majorIdentifier,
              minorIdentifier,
              coordinates.latitude,
              coordinates.longitude
            )
          }
      }

    // Get a list of geofences related to this Message
    val geofences = responseData.relationships.geofences.data.map { it.id }
      .let { geofenceIds ->
        // From the list of all geofences in the response metadata, filter for the ones
        // that are also related to this message
        responseData.meta.geofences.data
          .filter { it.type == "geofence" && geofenceIds.contains(it.id) }
          // Convert these PlaceResponseItems to Geofences
          .map {
            if (it.type != "geofence") throw Exception("Attempting to convert PlaceResponseItem " +
              "of type ${it.type} to Geofence")
            val jsonNode = ObjectMapper().readTree(it.attributesJson)

            // Convert the geometry property from a JSON string to a real JSON object
            val geometryAsString = jsonNode.get("geometry").toString()
            val objectMapper = ObjectMapper()
            val geometry = objectMapper.readTree(geometryAsString)
            // Only Circle geometry is accepted; anything else throws and aborts the whole
            // conversion.
            if (geometry.get("type").asText() != "Circle") {
              throw Exception("JSON is not a GeoJson type of Circle: $geometryAsString")
            }
            val coordinates = Coordinates.parse(geometry, objectMapper)

            // The geofence keeps the response item id; a non-numeric radius node reads as 0.
            Geofence(
              it.id,
              coordinates.latitude,
              coordinates.longitude,
              geometry.get("radius").floatValue()
            )
          }
      }

    // Beacons and geofences follow meta item order; related ids missing from meta are dropped
    // without error.
    Message(
      responseData.id,
      type,
      trigger,
      content,
      beacons,
      geofences
    )
  }
}

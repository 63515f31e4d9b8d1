/*
 * Turns one message object of a messages response, given as JSON text, into a typed
 * MessageResponseDataItem tree using Jackson. MessageResponseDataItem.parse reads the id and type,
 * then builds Attributes with nested Content and Image, Relationships through Relationship.parse,
 * and Meta with lists of beacon and geofence PlaceResponseItem values. Each section is written
 * back to a JSON string and read again as its own tree before its fields are taken. Required keys
 * are read without null checks, so a missing one ends the parse with an exception. Optional keys
 * are read through safe calls and come back as null when absent.
 */
package app.messages

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

// MessageResponseDataItem represents a single message of a messages response.
data class MessageResponseDataItem(
    val id: String,
    val type: String?,
    val attributes: Attributes,
    val relationships: Relationships,
    val meta: Meta,
) {
    // Beacons holds the beacon places listed in the meta of a message.
    data class Beacons(
        val data: List<PlaceResponseItem>,
    )

    // Geofences holds the geofence places listed in the meta of a message.
    data class Geofences(
        val data: List<PlaceResponseItem>,
    )

    // Relationship represents a subset of relationship data.
    // Only the id and type of each item are parsed.
    data class Relationship(
        val data: List<RelationshipItem>,
    ) {
        companion object {
            /**
             * Expects a JSON object with a "data" array. Each element contributes only its "id"
             * and "type", read as text, and any other keys are dropped.
             */
            fun parse(json: String): Relationship {
                val objectMapper = ObjectMapper()
                val rootNode = objectMapper.readTree(json)
                val dataNode = rootNode.get("data")
                // Elements are visited by index, so the items keep the order of the array. An
                // empty array gives a Relationship with an empty list.
                val items = (0 until dataNode.size()).map { i ->
                    val itemJson = objectMapper.writeValueAsString(dataNode[i])

                    // Create a ObjectMapper instance for parsing the item
                    val itemObjectMapper = ObjectMapper()
                    val itemRootNode = itemObjectMapper.readTree(itemJson)

                    // Both id and type are required here. If an element lacks either key, get
                    // returns null and the asText call throws.
                    val id = itemRootNode.get("id").asText()
                    val type = itemRootNode.get("type").asText()

                    RelationshipItem(id, type)
                }
                return Relationship(items)
            }
        }
    }

    // Attributes represents the attributes of a MessageResponseDataItem
    data class Attributes(
        val startDateTime: String?,
        val endDateTime: String?,
        val isForegroundOnly: Boolean?,
        val triggerWhen: String?,
        val triggerDistanceMeters: Float?,
        val minimumRecurringSeconds: Long?,
        val content: Content,
    ) {
        // Content represents the content of a message.
        data class Content(
            val title: String,
            val body: String?,
            val link: String?,
            val image: Image?,
        ) {
            // Image represents an image with an optional alt text.
            data class Image(
                val url: String,
                val alt_text: String?,
            )
        }
    }

    // Meta represents the metadata of a MessageResponseDataItem
    data class Meta(
        val beacons: Beacons,
        val geofences: Geofences,
    )

    // Relationships represents the relationships of a MessageResponseDataItem.
    data class Relationships(
        val beacons: Relationship,
        val geofences: Relationship,
    )

    // RelationshipItem represents an item of a relationship with an id and a type.
    data class RelationshipItem(
        val id: String,
        val type: String,
    )

    companion object {
        /**
         * Needs the top-level keys id, type, attributes, relationships and meta. The result is
         * built only after every section has been read, so a failure in one section means no item
         * is returned.
         */
        fun parse(json: String): MessageResponseDataItem {
            val objectMapper = ObjectMapper()
            val rootNode: JsonNode = objectMapper.readTree(json)

            // Parse the id
            val id: String = rootNode.get("id").asText()

            // Parse the type
            val type: String? = rootNode.get("type").asText()

            // Parse the attributes
            val attributesJson: String = objectMapper.writeValueAsString(rootNode.get("attributes"))

            // Inside this block rootNode names the attributes tree, not the whole message, because
            // the lambda parameter shadows the outer value. The same shadowing happens again for
            // the content tree below.
            val attributes: Attributes = objectMapper.readTree(attributesJson).let { rootNode ->
                val startDateTime: String? = rootNode.get("start_at")?.asText()
                val endDateTime: String? = rootNode.get("end_at")?.asText()
                val foregroundOnly: Boolean? = rootNode.get("foreground_only")?.asBoolean()
                val triggerWhen: String? = rootNode.get("trigger_when")?.asText()
                // floatValue gives a number only for numeric nodes. A quoted value such as "25" is
                // not converted and comes back as 0.0.
                val triggerDistanceMeters: Float? =
                    rootNode.get("trigger_distance_in_meters")?.floatValue()
                // asLong converts loosely. The number 30 gives 30, the text "30" also gives 30,
                // and a value it cannot convert gives 0.
                val minimumRecurringSeconds: Long? =
                    rootNode.get("minimum_recurring_seconds")?.asLong()

                // Content has no safe call and its title is read with asText directly, so every
                // message needs a content object that carries a title.
                val contentJson: String = objectMapper.writeValueAsString(rootNode.get("content"))

                val content: Attributes.Content = objectMapper.readTree(contentJson).let { rootNode ->
                    val title: String = rootNode.get("title").asText()
                    val body: String? = rootNode.get("body")?.asText()
                    val link: String? = rootNode.get("link")?.asText()

                    // Image stays null when the content has no "image" key. The let block below
                    // runs, and sets it, only when the key exists, and then the image must carry a
                    // "url".
                    var image: Attributes.Content.Image? = null
                    val imageNode: JsonNode? = rootNode.get("image")
                    imageNode?.let { imageNode ->
                        val imageJson: String? = objectMapper.writeValueAsString(imageNode)

                        objectMapper.readTree(imageJson).let { imageRootNode ->
                            val url: String = imageRootNode.get("url").asText()
                            val altText: String? = imageRootNode.get("alt_text")?.asText()
                            image = Attributes.Content.Image(url, altText)
                        }
                    }

                    // A Content always has a title, while body, link and image may each be null.
                    Attributes.Content(title, body, link, image)
                }

                Attributes(
                    startDateTime,
                    endDateTime,
                    foregroundOnly,
                    triggerWhen,
                    triggerDistanceMeters,
                    minimumRecurringSeconds,
                    content
                )
            }

            // Parse the relationships
            val relationshipsJson: String =
                objectMapper.writeValueAsString(rootNode.get("relationships"))

            // The beacons and geofences entries are each passed as JSON text to
            // Relationship.parse, so both must be objects holding a "data" array.
            val relationships: Relationships = objectMapper.readTree(relationshipsJson).let { relationshipsNode ->
                val relationshipsDataBeacons: Relationship = relationshipsNode.get("beacons").let {
                    objectMapper.writeValueAsString(it).let { json ->
                        Relationship.parse(json)
                    }
                }

                val relationshipsDataGeofences: Relationship = relationshipsNode.get("geofences").let {
                    objectMapper.writeValueAsString(it).let { json ->
                        Relationship.parse(json)
                    }
                }

                Relationships(
                    relationshipsDataBeacons,
                    relationshipsDataGeofences
                )
            }

            // Parse the meta
            val metaJson: String =
                objectMapper.writeValueAsString(rootNode.get("meta"))

            // Meta keeps whole place records, unlike Relationships, which keep only ids and types.
            val meta: Meta = objectMapper.readTree(metaJson).let { metaNode ->
                // Parse the beacons
                val metaBeaconsJson: String =
                    objectMapper.writeValueAsString(metaNode.get("beacons"))

                // Beacons are read in array order, and each item is reparsed on its own before its
                // fields are taken.
                val beaconsData: List<PlaceResponseItem> = objectMapper.readTree(metaBeaconsJson).let { beaconsNode ->
                    val beaconsDataNode: JsonNode = beaconsNode.get("data")

                    (0 until beaconsDataNode.size()).map { i ->
                        val itemJson: String =
                            objectMapper.writeValueAsString(beaconsDataNode[i])

                        ObjectMapper().readTree(itemJson).let { beaconNode ->
                            val id = beaconNode.get("id").asText()
                            val type = beaconNode.get("type").asText()
                            // Attributes are kept as raw JSON text rather than parsed, so
                            // {"radius": 50} is stored as the string {"radius":50}. The key must
                            // exist, or toString is called on null and throws.
                            val attributes = beaconNode.get("attributes").toString()

                            PlaceResponseItem(id, type, attributes)
                        }
                    }
                }

                // Parse the geofences
                val metaGeofencesJson: String =
                    objectMapper.writeValueAsString(metaNode.get("geofences"))

                // Geofences follow the same steps as beacons, and their items become
                // PlaceResponseItem values in array order.
                val geofencesData: List<PlaceResponseItem> =
                    ObjectMapper().readTree(metaGeofencesJson).let { geofencesNode ->
                        val geofencesDataNode: JsonNode = geofencesNode.get("data")

                        (0 until geofencesDataNode.size()).map { i ->
                            val itemJson: String =
                                objectMapper.writeValueAsString(geofencesDataNode[i])

                            ObjectMapper().readTree(itemJson)
                                .let { geofenceNode ->
                                    val id = geofenceNode.get("id").asText()
                                    val type =
                                        geofenceNode.get("type").asText()
                                    val attributes =
                                        geofenceNode.get("attributes")
                                            .toString()

                                    PlaceResponseItem(id, type, attributes)
                                }
                        }
                    }

                // The beacon and geofence lists are wrapped in their holder classes, so Meta
                // mirrors the JSON shape of meta.beacons.data and meta.geofences.data.
                Meta(Beacons(beaconsData), Geofences(geofencesData))
            }

            return MessageResponseDataItem(id, type, attributes, relationships, meta)
        }
    }
}

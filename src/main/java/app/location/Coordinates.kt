package app.location

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

// Coordinates represents the geographic coordinates of a location.
data class Coordinates(
    val latitude: Double,
    val longitude: Double,
) {
    companion object {
        // The "coordinates" array holds the longitude first and the latitude second.
        fun parse(rootNode: JsonNode, objectMapper: ObjectMapper): Coordinates {
            val node = rootNode.get("coordinates")
            // Each element is written back to JSON text and parsed as a Double, so a quoted number
            // such as "1.5" with its quotes fails to parse.
            val coordinates = (0 until node.size()).map { i ->
                objectMapper.writeValueAsString(node[i]).toDouble()
            }
            // The array holds longitude first, so [13.4, 52.5] gives latitude 52.5 and longitude
            // 13.4. At least two elements are required.
            return Coordinates(coordinates[1], coordinates[0])
        }
    }
}

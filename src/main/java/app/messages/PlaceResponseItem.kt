/*
 * Holds one related item's id, optional type and raw attributes JSON.
 */
package app.messages

data class PlaceResponseItem(
  val id: String,
  val type: String?,
  val attributesJson: String?
)

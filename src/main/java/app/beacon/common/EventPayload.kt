/*
 * Sealed base, so handlers can match every payload subtype exhaustively.
 */
package app.beacon.common

sealed class EventPayload

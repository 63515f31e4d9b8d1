/*
 * Holds one messaging session's identifiers, host, token and expiry time.
 */
package app.communicate

data class CommunicateSessionData(
    val appId: String,
    val target: String,
    val host: String,
    val deviceId: String,
    val token: String,
    val expirationTimestampSeconds: Long
)

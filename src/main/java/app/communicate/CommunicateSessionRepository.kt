/*
 * Reads the messaging session stored as JSON in shared preferences. When the session is missing,
 * unreadable or expired, it starts registration and suspends until this observable reports a
 * property change. It then reads the store again, so the result after registration is whatever was
 * stored by then, possibly still null.
 */
package app.communicate

import android.content.SharedPreferences
import androidx.databinding.BaseObservable
import app.ui.ConditionalListener
import com.fasterxml.jackson.databind.ObjectMapper
import kotlin.coroutines.suspendCoroutine

class CommunicateSessionRepository(
    private val sharedPreferences: SharedPreferences,
    val getCurrentTimestampSeconds: () -> Long,
    val makeRegisterRequest: () -> Unit
) : BaseObservable() {
    /**
     * Returns null when nothing is stored, or when the JSON is malformed or lacks a field, since
     * the resulting exception is turned into null.
     */
    fun loadSessionData(): CommunicateSessionData? {
        val raw = sharedPreferences.getString("communicateSessionData", null)
        return raw?.let {
            // token_expires is the time the token expires, in seconds since the epoch, so a
            // stored session expires however often it is read.
            runCatching {
                val jsonNode = ObjectMapper().readTree(it)

                CommunicateSessionData(
                    jsonNode.get("app_id").asText(),
                    jsonNode.get("target_type").asText(),
                    jsonNode.get("messaging_url").asText(),
                    jsonNode.get("device_id").asText(),
                    jsonNode.get("token").asText(),
                    jsonNode.get("token_expires").asLong()
                )
            }.getOrNull()
        }
    }

    suspend fun getCurrentCommunicateSessionData(): CommunicateSessionData? {
        loadSessionData()?.let { sessionData ->
            if (getCurrentTimestampSeconds() < sessionData.expirationTimestampSeconds) {
                return sessionData
            }
        }

        // Suspend until a property change is reported after the register request, then reload
        suspendCoroutine<Unit> { continuation ->
            val registerEndListener = ConditionalListener(
                2,
                ResumeContinuationCallback(continuation),
                this@CommunicateSessionRepository
            )

            // The callback is added before the request is made, so a change reported during
            // makeRegisterRequest is not missed.
            addOnPropertyChangedCallback(registerEndListener)

            makeRegisterRequest()
        }

        // The store is read again instead of reusing the earlier value; the expiry is not checked
        // a second time.
        return loadSessionData()
    }
}

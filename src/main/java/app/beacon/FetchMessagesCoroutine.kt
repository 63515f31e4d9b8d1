package app.beacon

import android.content.Intent
import com.welbemex.beacon.UpdateMessagesService
import kotlinx.coroutines.withTimeout

class FetchMessagesCoroutine(private val service: UpdateMessagesService) {

    suspend fun fetchMessages() {
        try {
            // The fetch is cancelled after 30000 ms; the timeout exception propagates once finally
            // has run.
            withTimeout(30000L) {
                service.dependencies.messageRepository.forceRemoteGetMessages()
            }
        } finally {
            // On the refresh message task, always stop the service
            // no matter what happened
            try {
                // Stop failures are swallowed so they cannot replace the fetch's own outcome.
                service.stopService(
                        Intent(
                                service,
                                UpdateMessagesService::class.java
                        )
                )
            } catch (e: Throwable) {
                // Failures are ignored
            }
        }
    }
}

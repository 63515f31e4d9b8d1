/*
 * On each broadcast, forces a remote fetch of messages through the shared message repository.
 */
package com.welbemex.beacon.taskscheduling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.dependencies.ComponentProvider
import kotlinx.coroutines.launch

class UpdateLocalMessagesBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val component = ComponentProvider.getOrCreate(context)
        val repository = component.messageRepository
        // The launch returns at once, so onReceive ends before the fetch does, and any error
        // thrown by the fetch is caught and dropped.
        component.applicationCoroutineScope.launch {
            try {
                repository.forceRemoteGetMessages()
            } catch (t: Throwable) {
                // Failures are ignored
            }
        }
    }
}

/*
 * On each broadcast, refreshes the proximity service state on the application-wide coroutine
 * scope, then schedules the next run through the shared component's timer control.
 */
package com.welbemex.beacon.taskscheduling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.dependencies.ComponentProvider
import kotlinx.coroutines.launch

class ProximityServiceStateUpdateBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val component = ComponentProvider.getOrCreate(context)
        // Runs after onReceive returns; update completes before the next alarm is scheduled.
        component.applicationCoroutineScope.launch {
            component.serviceStateUpdater.update()
            component.timerControl.schedule()
        }
    }
}

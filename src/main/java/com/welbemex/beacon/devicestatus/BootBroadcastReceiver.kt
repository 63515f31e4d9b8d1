/*
 * Receives a broadcast and returns at once, reading neither context nor intent.
 */
package com.welbemex.beacon.devicestatus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context : Context, intent : Intent?) {
    }
}

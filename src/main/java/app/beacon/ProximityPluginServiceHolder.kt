package app.beacon

import android.content.Context
import app.message.model.Message
import beacon.framework.JobSchedulerHelper
import com.welbemex.beacon.ProximityPluginService

class ProximityPluginServiceHolder(
    context: Context
) : PluginServiceRunner {

    /**
     * Starts STOPPED.
     */
    var state = PluginServiceRunner.ServiceState.STOPPED

    /**
     * Created on first access only.
     */
    val proximityPluginServiceRunner by lazy { JobSchedulerHelper(context) }

    /**
     * Null until assigned.
     */
    var proximityPluginService: ProximityPluginService? = null

    /**
     * Once the register (hello) request completes, a running service runs its start again, so that
     * a campaign manager stopped by a refused fetch starts with the new session.
     */
    fun onHelloRequestComplete() {
        if (state == PluginServiceRunner.ServiceState.RUNNING_IN_BACKGROUND) {
            proximityPluginService?.handleStart()
        }
    }

    /**
     * New campaign data reaches the campaign manager directly; here it is only logged.
     */
    fun onCampaignDataChanged(messages: Collection<Message>) {
        log("Campaign data changed: ${messages.size} message(s)")
    }
}

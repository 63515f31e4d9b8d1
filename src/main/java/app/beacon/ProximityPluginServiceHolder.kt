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
    val jobSchedulerHelper by lazy { JobSchedulerHelper(context) }

    /**
     * Null until assigned.
     */
    var proximityPluginService: ProximityPluginService? = null

    /**
     * The campaign manager hears of the hello request and of new campaign data itself; here both
     * are only logged.
     */
    fun onHelloRequestComplete() {
        log("Hello request complete, service state: $state")
    }

    fun onCampaignDataChanged(messages: Collection<Message>) {
        log("Campaign data changed: ${messages.size} message(s)")
    }
}

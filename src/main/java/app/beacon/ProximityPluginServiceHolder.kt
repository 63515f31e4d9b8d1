package app.beacon

import android.content.Context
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
}

package app.beacon

import com.welbemex.beacon.ProximityActivity

class ExitAction(private val owner: ProximityActivity) : () -> Unit {

    override operator fun invoke() {
        // Cancel scheduled work and set bleEnabled before finishing the activity.
        owner.dependencies2.scheduler.cancel()
        owner.dependencies2.bleEnabled = true
        owner.finish()
    }
}

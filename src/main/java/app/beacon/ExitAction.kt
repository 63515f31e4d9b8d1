package app.beacon

import com.welbemex.beacon.ProximityActivity

class ExitAction(private val owner: ProximityActivity) : () -> Unit {

    override operator fun invoke() {
        // Stop the campaign manager and enable BLE before finishing the activity.
        owner.dependencies.scheduler.stop()
        owner.dependencies.setBleEnabled(true)
        owner.finish()
    }
}

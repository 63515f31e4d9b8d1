package app.beacon

import com.welbemex.beacon.ProximityActivity

class ExitAction(private val owner: ProximityActivity) : () -> Unit {

    override operator fun invoke() {
        // With permission granted, start the campaign manager and enable BLE, as the service does,
        // before finishing the activity.
        owner.dependencies.messageTriggerController.start()
        owner.dependencies.setBleEnabled(true)
        owner.finish()
    }
}

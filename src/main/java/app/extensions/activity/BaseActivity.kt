package app.extensions.activity

import androidx.appcompat.app.AppCompatActivity
import app.beacon.logInfo

/**
 * An AppCompatActivity that logs its lifecycle steps.
 */
open class BaseActivity : AppCompatActivity() {
    fun logLifecycle(step: String) = logInfo(step)
}

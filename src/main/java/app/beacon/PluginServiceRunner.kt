package app.beacon

/**
 * Only two states exist: running in background or stopped.
 */
interface PluginServiceRunner {
    // State of the proximity plugin service
    enum class ServiceState {
        RUNNING_IN_BACKGROUND, STOPPED
    }
}

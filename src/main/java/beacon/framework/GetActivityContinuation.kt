package beacon.framework

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CompletableDeferred

// Returns the current activity, or suspends until one is registered
suspend fun ActivityLifecycleMonitor.getActivity(): AppCompatActivity =
        currentActivity ?:
                activityWaiter?.await() ?:
                CompletableDeferred<AppCompatActivity>().let {
                    // Later callers await this same deferred until setCurrentActivity completes
                    // it.
                    activityWaiter = it
                    it.await()
                }

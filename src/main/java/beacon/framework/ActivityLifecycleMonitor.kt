/*
 * Tracks the app's current AppCompatActivity and whether an activity is resumed, by acting as the
 * application's activity lifecycle callbacks. Created, started and resumed events record the
 * activity and complete any pending activityWaiter, which getActivity uses to suspend until an
 * activity exists. Stopped and destroyed events clear the record only when it still holds that
 * same activity.
 */
package beacon.framework

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CompletableDeferred

class ActivityLifecycleMonitor : Application.ActivityLifecycleCallbacks {
    var resumed = false
        private set

    var currentActivity: AppCompatActivity? = null
        private set

    var activityWaiter: CompletableDeferred<AppCompatActivity>? = null

    fun setCurrentActivity(activity: Activity) {
        // Activities that are not AppCompatActivity, or are finishing or destroyed, are ignored,
        // and both currentActivity and the waiter stay as they were.
        if (activity is AppCompatActivity &&
                        !activity.isFinishing && !activity.isDestroyed
        ) {
            currentActivity = activity
            // The waiter is dropped once completed, so a wait after the activity is cleared takes
            // a new one.
            activityWaiter?.complete(activity)
            activityWaiter = null
        }
    }

    @Synchronized
    fun clearActivity(activity: Activity) {
        // Matching the recorded activity keeps a late stop from an old activity from clearing a
        // newer one that has already started.
        if (this.currentActivity == activity) {
            this.currentActivity = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
            setCurrentActivity(activity)

    override fun onActivityDestroyed(activity: Activity) = clearActivity(activity)

    override fun onActivityPaused(activity: Activity) {
        // One flag covers all activities, so if A pauses and then B resumes, it ends up true.
        resumed = false
    }

    override fun onActivityResumed(activity: Activity) {
        setCurrentActivity(activity)
        resumed = true
    }

    override fun onActivityStarted(activity: Activity) = setCurrentActivity(activity)

    override fun onActivityStopped(activity: Activity) = clearActivity(activity)

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

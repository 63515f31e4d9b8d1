/*
 * Checks that ActivityLifecycleMonitor.getActivity suspends until an activity is set and then
 * resumes with that activity. After clearActivity, a new call waits again instead of handing back
 * the cleared activity.
 */
package beacon.framework

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityLifecycleMonitorTest {
    @Test
    fun aWaitEndsWithTheNextActivityAndNotWithOneSinceCleared() = runBlocking {
        val monitor = ActivityLifecycleMonitor()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // UNDISPATCHED runs the call at once, up to its first suspension, so the wait is already
        // pending when setCurrentActivity is called.
        val waiting = async(start = CoroutineStart.UNDISPATCHED) { monitor.getActivity() }

        monitor.setCurrentActivity(activity)
        assertSame(activity, waiting.await())
        monitor.clearActivity(activity)

        // A null from the 200 ms timeout shows the call is still suspended.
        assertNull(withTimeoutOrNull(200) { monitor.getActivity() })
    }
}

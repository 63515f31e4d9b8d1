/*
 * Tests location delivery from the platform LocationManager under Robolectric with fine location
 * granted. The dependency graph's getCurrentLocation waits for the next fix and, in a fresh graph,
 * returns the fix it saved before. PlatformLocationStream registers with the platform only while
 * tracked listeners exist. requestLocationSuspend delivers one fix, or null after its timeout. The
 * shadow's listener list shows when updates are requested and when they stop.
 */
package app.location3

import com.welbemex.beacon.resetDependencies
import com.welbemex.beacon.await
import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.dependencies.ComponentProvider
import app.dependencies.EntryPointDependenciesImpl
import app.listener.SelfRemovingListener
import app.location2.requestLocationSuspend
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationCacheTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun setUp() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Resetting first means each call builds a fresh graph, so a second graph can only return a
     * location it read from storage.
     */
    private fun newDependencies(): EntryPointDependenciesImpl {
        resetDependencies()
        return ComponentProvider.getOrCreate(app) as EntryPointDependenciesImpl
    }

    /**
     * Accuracy is set so the test can check that it survives storing and restoring.
     */
    private fun fix(latitude: Double) = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; accuracy = 5f }

    @Test
    fun currentLocationWaitsForTheNextFixThenComesFromPreferences() {
        // Runs asynchronously because the call suspends until a fix arrives. Waiting for a
        // registered listener keeps the simulated fix from being sent too early.
        val first = GlobalScope.async { newDependencies().getCurrentLocation() }
        await { locationManager.locationUpdateListeners.isNotEmpty() }
        locationManager.simulateLocation(fix(52.5))
        await { first.isCompleted }
        assertEquals(52.5, first.getCompleted()!!.latitude, 0.0)
        // Updates stop with the waiting listener, though the cache still listens.
        assertTrue(locationManager.locationUpdateListeners.isEmpty())

        // No fix is simulated here, yet a fresh graph returns 52.5 with the same accuracy and
        // provider.
        val restored = runBlocking { newDependencies().getCurrentLocation()!! }
        assertEquals(listOf(52.5, 5f, "gps"), listOf(restored.latitude, restored.accuracy, restored.provider))
    }

    @Test
    fun updatesRunWhileUntrackedListenersRemainAndRestart() {
        // A passive listener alone starts no platform updates.
        val stream = PlatformLocationStream(app, LocationStreamSelector.DEFAULT_CONFIG)
        val received = mutableListOf<Double>()
        stream.addPassiveListener { received += it.latitude }
        assertTrue(locationManager.locationUpdateListeners.isEmpty())

        // Runs twice to show that updates start again after the last tracked listener has removed
        // itself.
        repeat(2) {
            // Two one-shot listeners; the first removes itself while the fix is delivered.
            stream.addListener(SelfRemovingListener({ received += -it.latitude }, stream))
            stream.addListener(SelfRemovingListener({ received += it.latitude * 10 }, stream))
            // Two tracked listeners share one platform registration.
            assertEquals(1, locationManager.locationUpdateListeners.size)
            locationManager.simulateLocation(fix(1.0 + it))
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(locationManager.locationUpdateListeners.isEmpty())
        }
        // For each fix the passive listener runs first, then the first and second one-shot
        // listeners in order. The second one still gets the fix after the first removed itself.
        assertEquals(listOf(1.0, -1.0, 10.0, 2.0, -2.0, 20.0), received)
    }

    @Test
    fun oneShotLocationComesWithTheNextFixOrNullAfterTheTimeout() {
        val results = mutableListOf<Location?>()
        // A 10 s timeout leaves room for the simulated fix; the later 100 ms call gets none and
        // reports null.
        val located = GlobalScope.async { requestLocationSuspend({ results += it }, app, 10_000) }
        await { locationManager.locationUpdateListeners.isNotEmpty() }
        locationManager.simulateLocation(fix(40.8))
        await { located.isCompleted }
        assertTrue(locationManager.locationUpdateListeners.isEmpty())

        runBlocking { requestLocationSuspend({ results += it }, app, 100) }
        assertEquals(listOf(40.8, null), results.map { it?.latitude })
    }
}

/*
 * Opens ProximityActivity under Robolectric and follows its permission flow. Each missing
 * permission gets a rationale dialog and then a system request, code 1 for fine location and 2 for
 * background location. Denials are recorded in the beacon_locationPermission preferences, a
 * settings dialog follows a denial for good, and the activity finishes once both permissions are
 * granted. The message intent opens the message's link, and the Play services failure intent shows
 * the error's message in a dialog.
 */
package com.welbemex.beacon

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import app.dependencies.ComponentProvider
import app.error.playservices.PlayServicesException
import app.extensions.config.AppConfig
import app.message.model.Message
import edu.psu.pennstatego.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The permission and intent handling of ProximityActivity, opened as the app opens it. */
@RunWith(RobolectricTestRunner::class)
class ProximityActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the denial flags; they are emptied once every permission is granted.
     */
    private val preferences = AppConfig.getSharedPreferences("beacon_locationPermission")

    @Before
    fun setUp() {
        resetDependencies()
        // The service, started with the app, has set the dependencies up before any activity.
        ComponentProvider.getOrCreate(app).initialize(app)
    }

    /**
     * setup runs the activity through create, start, resume and visible, so the permission flow
     * has begun before the helpers look for dialogs.
     */
    private fun open(intent: Intent = ProximityActivity.createIntent(app)) =
        Robolectric.buildActivity(ProximityActivity::class.java, intent).setup()

    /**
     * Dismissing the rationale leads to the system request. The request is awaited, checked for
     * its single permission and code, then answered as denied.
     */
    private fun rationaleThenRequest(activity: ProximityActivity, rationale: Int, permission: String, code: Int) {
        awaitDialog(activity.getString(rationale, AppConfig.getApplicationName())).dismiss()
        await { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        assertEquals(code, request.requestCode)
        // The denial reaches the activity through a direct call to onRequestPermissionsResult.
        activity.onRequestPermissionsResult(code, arrayOf(permission), intArrayOf(PERMISSION_DENIED))
    }

    @Test
    fun asksForegroundThenBackgroundAfterRationalesRecordsDenialsSendsToSettingsAndClosesWhenAllGranted() {
        val first = open()
        rationaleThenRequest(first.get(), R.string.location_permission_rationale_format_foreground_location,
            ACCESS_FINE_LOCATION, 1)
        assertTrue(preferences.getBoolean("locationPermissionDenied", false))
        // Back from the system prompt, nothing is left to ask this time.
        first.pause().resume()
        assertTrue(first.get().isFinishing)
        // Denied for good, the next opening leads to the settings dialog.
        open()
        // A later opening after the denial shows the settings dialog; its positive button starts
        // the app-details settings screen.
        awaitDialog(app.getString(R.string.location_permission_settings_message_format, AppConfig.getApplicationName()))
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // With fine location granted, the next opening goes on to ask for background location,
        // with code 2.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        rationaleThenRequest(open().get(), R.string.location_permission_rationale_format_background_location,
            ACCESS_BACKGROUND_LOCATION, 2)
        assertTrue(preferences.getBoolean("backgroundLocationPermissionDenied", false))

        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        // With both granted, the activity finishes at once, monitoring starts and the denial flags
        // are removed.
        assertTrue(open().get().isFinishing)
        assertTrue(campaignManagerListens())
        assertEquals(emptyMap<String, Any>(), preferences.all)
    }

    @Test
    fun messageIntentOpensItsLinkAndPlayServicesFailureIntentShowsItsMessage() {
        val message = Message("m1", Message.MessageType.PROXIMITY_MESSAGE,
            Message.Trigger(null, null, false, Message.Trigger.TriggerType.ENTER, null, null),
            Message.Content("Hello", null, "https://example.org/m1", null, null), arrayListOf(), arrayListOf())
        // A message extra makes the activity start a view of the content's link and then finish.
        val activity = open(ProximityActivity.createIntent(app).putExtra("message", message)).get()
        assertEquals(Uri.parse("https://example.org/m1"), shadowOf(app).nextStartedActivity.data)
        assertTrue(activity.isFinishing)

        // The cast to Parcelable makes putExtra take the Parcelable overload rather than the
        // Serializable one; the dialog then shows the exception's message text.
        open(ProximityActivity.createIntent(app).putExtra("action", "playServicesFailureAction")
            .putExtra("error", PlayServicesException(false, "Turn on location", null, null) as Parcelable))
        awaitDialog("Turn on location")
    }
}

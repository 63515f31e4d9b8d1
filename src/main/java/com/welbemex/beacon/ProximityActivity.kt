/*
 * Runs a location-permission flow and acts on intents that carry a notification message or a Play
 * Services failure. Lazily built dependencies supply the permission repository, coroutine scope
 * and prompters. The launch intent is handled once in onPostResume, and later intents in
 * onNewIntent. When the intent has none of the message, action or error extras, onResume asks for
 * fine location and then, on Android Q and later, background location; it uses denial flags that
 * onRequestPermissionsResult stores in pluginPreferences to choose between a new request and the
 * settings dialog. Once both permissions are held the flags are cleared and the handler is
 * notified; if nothing is left to show, the activity finishes.
 */
package com.welbemex.beacon

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import app.extensions.activity.BaseActivity
import app.beacon.AppSettingsOpener
import app.beacon.ExitAction
import app.dependencies.ComponentProvider
import beacon.framework.BeaconException
import app.message.model.Message
import beacon.permissions.LocationPermissionUi
import beacon.permissions.LocationPermissionsStateHandler
import app.error.playservices.PlayServicesException
import edu.psu.pennstatego.R
import kotlinx.coroutines.launch

class ProximityActivity : BaseActivity() {

  /**
   * Set when onPostResume handles the launch intent; saved in onSaveInstanceState and restored in
   * onCreate, so a recreated activity does not process the same launch intent again.
   */
  private var handledOriginalIntent = false

  /**
   * Built on first use; getOrCreate followed by initialize(application) supplies the repositories,
   * scope and prompters used below.
   */
  val dependencies by lazy {
    ComponentProvider.getOrCreate(this).also {
      it.initialize(application)
    }
  }

  /**
   * Request codes come from integer resources; onRequestPermissionsResult reads the same resources
   * to tell foreground results from background results.
   */
  private val locationPermissionUi by lazy {
    val foregroundRequestCode =
      resources.getInteger(R.integer.foreground_location_permission_request_code)
    val backgroundRequestCode =
      resources.getInteger(R.integer.background_location_permission_request_code)

    LocationPermissionUi(
      this,
      foregroundRequestCode,
      backgroundRequestCode,
      AppSettingsOpener(this)
    )
  }

  /**
   * onResume reads this handler's granted flags and launches its permission checks in
   * dependencies.applicationCoroutineScope.
   */
  private val locationPermissionsStateHandler by lazy {
    LocationPermissionsStateHandler(
      dependencies.applicationCoroutineScope,
      dependencies.locationPermissionRepository,
      locationPermissionUi,
      ExitAction(this@ProximityActivity)
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Null on first creation; when the key is absent, the current value (false) is kept as the
    // default.
    if (savedInstanceState != null) {
      handledOriginalIntent = savedInstanceState.getBoolean(HANDLED_ORIGINAL_INTENT, handledOriginalIntent)
    }
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // createIntent sets FLAG_ACTIVITY_SINGLE_TOP, so a repeat launch reaches this instance here
    // and is handled right away.
    intent?.let { handleIntent(it) }
  }

  override fun onPostResume() {
    super.onPostResume()

    // The launch intent is handled only once, also across recreation.
    synchronized(this) {
      if (!handledOriginalIntent) {
        handledOriginalIntent = true

        handleIntent(intent)
      }
    }
  }

  /**
   * A message extra opens its link, if any, and finishes the activity. The action extra is then
   * checked separately, so an intent carrying both still runs the Play Services branch.
   */
  private fun handleIntent(intent: Intent) {

    val message: Message? = intent.getParcelableExtra<Message>("message")
    if (message != null) {

      message.content.link?.let { dependencies.openNotificationSettings(it) }
      finish()
    }

    val action = intent.getStringExtra("action")
    when (action) {
      "playServicesFailureAction" -> {
        // The cast throws ClassCastException if the error extra is any other BeaconException.
        val error = intent.getParcelableExtra<BeaconException>("error") as PlayServicesException
        dependencies.playServicesStatusPrompter.handleFailure(error)
      }
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // Only the first grant result is read, since the requests in onResume each pass one
    // permission; an empty array from an interrupted request is ignored. A denial records the flag
    // and whether a rationale may still be shown, and onResume reads both on its next pass.
    if (requestCode == resources.getInteger(R.integer.foreground_location_permission_request_code)) {
      grantResults.firstOrNull()?.let { grantResult ->
        if (grantResult == PackageManager.PERMISSION_DENIED) {
          val permissionRepository = dependencies.locationPermissionRepository
          val canRequestAgain = ActivityCompat.shouldShowRequestPermissionRationale(locationPermissionUi.activity, Manifest.permission.ACCESS_FINE_LOCATION)
          permissionRepository.pluginPreferences.edit {
            putBoolean("locationPermissionDenied", true)
            putBoolean("foregroundCanRequestLocationPermissionAgain", canRequestAgain)
          }
        }
      }
    }
    if (requestCode == resources.getInteger(R.integer.background_location_permission_request_code)) {
      grantResults.firstOrNull()?.let { grantResult ->
        if (grantResult == PackageManager.PERMISSION_DENIED) {
          val permissionRepository = dependencies.locationPermissionRepository
          // ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q); below that, canRequestAgain is
          // recorded as false.
          val canRequestAgain = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.shouldShowRequestPermissionRationale(locationPermissionUi.activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
          } else false
          permissionRepository.pluginPreferences.edit {
            putBoolean("backgroundLocationPermissionDenied", true)
            putBoolean("backgroundCanRequestLocationPermissionAgain", canRequestAgain)
          }
        }
      }
    }
  }

  override fun onResume() {
    logLifecycle("onResume()")
    super.onResume()

    // Any one of the three extras counts as work to do; the permission flow is then skipped and
    // the activity stays open.
    val hasIntent = intent?.run {
      getParcelableExtra<Message>("message") != null
          || getStringExtra("action") != null
          || getParcelableExtra<BeaconException>("error") != null
    } ?: false

    var showingDialog = hasIntent
    if (!hasIntent) {
      // Ask for whichever location permission is still missing; the activity stays open while asking.
      val handler = locationPermissionsStateHandler
      // Fine location is checked first; the background branch is reached only once fine location
      // is held and the device runs Q or later.
      showingDialog = if (!hasLocationPermission(handler.permissionRepository.appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
        // If the handler already reports foreground as granted, this yields false and the activity
        // finishes without asking.
        if (!handler.foregroundGranted) {
          val denied = handler.permissionRepository.pluginPreferences.getBoolean("locationPermissionDenied", false)
          // True when no denial was recorded or a rationale would be shown. For example,
          // denied=true with rationale=false gives false, which leads to the settings dialog.
          val canRequest = !denied ||
              ActivityCompat.shouldShowRequestPermissionRationale(handler.locationPermissionUi.activity, Manifest.permission.ACCESS_FINE_LOCATION)
          if (canRequest) {
            handler.coroutineScope.launch { handler.checkForegroundPermission() }
          } else if (denied) {
            handler.locationPermissionUi.showSettingsDialog()
          } else {
            ActivityCompat.requestPermissions(
              handler.locationPermissionUi.activity,
              arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
              handler.locationPermissionUi.foregroundRequestCode
            )
          }
          // true keeps the activity open while the request or dialog is pending.
          true
        } else false
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasBackgroundLocationPermission(handler.permissionRepository.appContext)) {
        if (!handler.backgroundGranted) {
          val denied = handler.permissionRepository.pluginPreferences.getBoolean("backgroundLocationPermissionDenied", false)
          // Same rule as the foreground case, applied to the background flag and permission.
          val canRequest = !denied ||
              ActivityCompat.shouldShowRequestPermissionRationale(handler.locationPermissionUi.activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
          if (canRequest) {
            handler.coroutineScope.launch { handler.checkBackgroundPermission() }
          } else if (denied) {
            handler.locationPermissionUi.showSettingsDialog()
          } else {
            ActivityCompat.requestPermissions(
              handler.locationPermissionUi.activity,
              arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
              handler.locationPermissionUi.backgroundRequestCode
            )
          }
          true
        } else false
      } else {
        // Both permissions are held here (or only fine location, below Q). Clearing the flags
        // means that if a permission is later revoked, the next pass reads denied as false and
        // requests again.
        handler.permissionRepository.pluginPreferences.edit {
          remove("locationPermissionDenied")
          remove("foregroundCanRequestLocationPermissionAgain")
          remove("backgroundLocationPermissionDenied")
          remove("backgroundCanRequestLocationPermissionAgain")
        }
        handler.onPermissionsGranted()
        true
      }
    }

    // Reached only when no extras were present and a handler granted flag made the branch yield
    // false, so nothing is waiting for the user.
    if (!showingDialog) {
      finish()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    // Read back in onCreate so the once-only handling of the launch intent survives recreation.
    outState.putBoolean(HANDLED_ORIGINAL_INTENT, handledOriginalIntent)
  }

  companion object {
    private const val HANDLED_ORIGINAL_INTENT = "isHandledOriginalIntent"

    /**
     * SINGLE_TOP sends a repeat launch to onNewIntent of an instance already on top; the intent
     * also carries the splash layout id under LayoutResource.
     */
    fun createIntent(context: Context): Intent =
        Intent(context, ProximityActivity::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
          putExtra("LayoutResource", R.layout.splash)
        }
  }
}

/*
 * Routes a PlayServicesException to one of three responses. In the foreground, a resolvable
 * failure starts its resolution intent sender on the activity from getActivity, and an
 * unresolvable one shows an alert dialog with the exception message. In the background, a
 * notification opens ProximityActivity with the exception attached as an extra. The suspend
 * providers are called only inside coroutines launched on the given scope, so handleFailure
 * returns without waiting for the activity or dialog.
 */
package app.devicestatus

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.beacon.showNotification
import app.error.playservices.PlayServicesException
import com.welbemex.beacon.ProximityActivity
import edu.psu.pennstatego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Type responsible for handling Play Services failures by dispatching
 * the proper response (resolving the issue through the foreground activity
 * or an alert dialog, or presenting a Notification linking the user to the
 * activity)
 *
 * See [PlayServicesStatusPrompter.handleFailure]
 *
 */
class PlayServicesStatusPrompter(
        context: Context,
        private val coroutineScope: CoroutineScope,
        private val isApplicationInForeground: () -> Boolean,
        private val getActivity: suspend () -> AppCompatActivity,
        private val createAlertDialogBuilder: suspend () -> AlertDialog.Builder) {

    /**
     * Only the application context is kept; resources, strings, the intent and the notification
     * all use it.
     */
    private val appContext = context.applicationContext

    fun handleFailure(exception: PlayServicesException) {

        if (isApplicationInForeground()) {
            if (exception.isResolvable) {
                // Relies on resolution being non-null whenever isResolvable is true.
                val intentSender = exception.resolution!!.intentSender
                // The request code comes from an integer resource, so the activity result for this
                // resolution can be matched by that code.
                val requestCode = appContext.resources.getInteger(R.integer.play_services_resolution_activity_request_code)

                coroutineScope.launch {
                    getActivity()
                            .startIntentSenderForResult(intentSender, requestCode, null, 0, 0, 0)
                }
            } else {
                // The dialog is built and shown on Dispatchers.Main, while the resolution launch
                // above uses the scope's own dispatcher.
                coroutineScope.launch(Dispatchers.Main) {
                    createAlertDialogBuilder().apply {
                        setMessage(exception.message)
                        setPositiveButton(R.string.ok, null)
                    }.show()
                }
            }

        } else {

            val playServiceFailureIntent = ProximityActivity.createIntent(appContext).apply {
                putExtra("action", "playServicesFailureAction")
                // The exception travels as a Parcelable extra under "error", next to the "action"
                // marker, and this cast needs the runtime exception to be Parcelable.
                putExtra("error", exception as Parcelable)
            }

            val title = appContext.getString(R.string.play_services_failure_notification_title)
            // The title doubles as ticker text, and the same notification id and request code are
            // passed on every call.
            showNotification(
                    context = appContext,
                    intent = playServiceFailureIntent,
                    requestCode = R.id.play_services_failure_start_activity_request_code,
                    id = R.id.location_service_status_notification_id,
                    title = title,
                    message = exception.message,
                    ticker = title
            )
        }

    }


}

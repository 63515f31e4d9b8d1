/*
 * Handles bridge requests that are not supported by showing an error in the activity. The detail
 * text is a resource string formatted with the bridge message's text.
 */
package app.bridge;

import android.content.res.Resources;
import android.util.Log;

import edu.psu.pennstatego.R;

import app.error.ErrorDetails;
import app.web.BridgeMessage;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Shows an error for bridge requests that are not supported.
 */
public class UnsupportedHandler extends BridgeHandler {
    public static final String TAG = "k";

    public UnsupportedHandler(BridgeMessage bridge, ModuleActivity activity) {
        super(bridge, activity);
    }

    @Override
    public void handle() {
        ModuleActivity activity = activityRef.get();
        if (null == activity) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        Resources resources = activity.getResources();

        // The resource string is expected to hold a placeholder that receives the bridge message's
        // toString output.
        String detail = String.format(resources.getString(R.string.error_unsupported_bridge_detail),
                bridge.toString());

        // Code 0 is paired with the unsupported-bridge title and the formatted detail.
        ErrorDetails errorObject = new ErrorDetails(
                0,
                resources.getString(R.string.error_unsupported_bridge),
                detail
        );

        // errorTarget comes from BridgeHandler; null is passed as the second argument.
        activity.showError(errorTarget, null, errorObject);
    }

}

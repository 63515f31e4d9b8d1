/*
 * Handles a web bridge share request. It parses the "_nativeAPI" parameter as JSON and builds a
 * plain-text send intent whose subject and title come from shareTitle and whose text comes from
 * shareURL. A system chooser is then opened, titled by the "title" parameter or by a string
 * resource. On an activity result it flags the toolbar for a refresh.
 */
package app.bridge;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import edu.psu.pennstatego.R;

import app.base.ToolbarActivity;
import app.web.BridgeMessage;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web bridge for sharing
 */
public class ShareHandler extends BridgeHandler {
    public static final String TAG = "j";

    public ShareHandler(BridgeMessage bridge, ModuleActivity activity) {
        super(bridge, activity);
    }

    @Override
    public void handle() {
        ModuleActivity activity = activityRef.get();
        if (null == activity) {
            Log.w(TAG, "web bridge activity reference is null");
            return;
        }

        // If parsing fails, shareInfo stays null and the handler returns without showing anything.
        JSONObject shareInfo = null;
        try {
            shareInfo = new JSONObject(bridge.getParam("_nativeAPI"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null == shareInfo) {
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // isNull is true for both a missing key and a JSON null, so the extra is set only when a
        // real value exists.
        if (!shareInfo.isNull("shareTitle") && null != shareInfo.optString("shareTitle", null)) {
            String shareTitle = shareInfo.optString("shareTitle", null);
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareTitle);
            shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, shareTitle);
        }
        if (!shareInfo.isNull("shareURL") && null != shareInfo.optString("shareURL", null)) {
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareInfo.optString("shareURL", null));
        }

        // The chooser title falls back to the share_dialog_title resource when the bridge sends no
        // title.
        String title = bridge.getParam("title");
        if (null == title) {
            Resources resources = activity.getResources();
            title = resources.getString(R.string.share_dialog_title);
        }

        Intent chooserIntent = Intent.createChooser(shareIntent, title);
        activity.startActivity(chooserIntent);
    }

    @Override
    public void handleActivityResult(int requestCode, Intent returnIntent) {
        ToolbarActivity activity = activityRef.get();
        if (null == activity) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // Flag the toolbar for a refresh
        activity.getToolbar().setTag(R.string.refresh, true);
    }
}

package app.bridge;

import android.content.Intent;

import app.web.BridgeMessage;

import welbemex.kurogo.activity.ModuleActivity;

import java.lang.ref.WeakReference;

/**
 * Handles one web bridge message for a module activity, which it holds only weakly.
 */
public abstract class BridgeHandler {
    protected final BridgeMessage bridge;
    protected final WeakReference<ModuleActivity> activityRef;

    /**
     * Names the handler that reports an error, as the log tag of ModuleActivity.showError.
     */
    protected final String errorTarget = getClass().getSimpleName();

    public BridgeHandler(BridgeMessage bridge, ModuleActivity activity) {
        this.bridge = bridge;
        this.activityRef = new WeakReference<>(activity);
    }

    public abstract void handle();

    /**
     * Called with the result of an activity the handler started; by default nothing is done.
     */
    public void handleActivityResult(int requestCode, Intent returnIntent) {
    }
}

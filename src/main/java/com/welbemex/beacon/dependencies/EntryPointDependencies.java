package com.welbemex.beacon.dependencies;

import android.app.Application;
import app.beacon.PluginServiceRunner;
import app.beacon.campaign.MessageTriggerController;
import app.beacon.campaign.ObservableProximityService;
import app.beacon.campaign.ProximityServiceStateUpdater;
import app.beacon.common.Beacon;
import app.beacon.common.EventPayload;
import app.campaign.repository.CampaignDataRepository;
import app.devicestatus.BluetoothServiceStatusPrompter;
import app.devicestatus.PlayServicesStatusPrompter;
import app.geofence.model.GeofenceEventPayload;
import app.geofence.model.GeofenceWithConfig;
import app.listener.ListenerRegistry;
import app.timer.Timer;
import beacon.permissions.PermissionRepository;
import com.welbemex.beacon.ProximityPluginService;
import java.util.Map;
import kotlinx.coroutines.CoroutineScope;

/**
 * The objects the Android entry points (services, activity, receivers) share.
 */
public interface EntryPointDependencies {
    /**
     * Registers the activity tracking; repeated calls register it once.
     */
    void initialize(Application application);

    /**
     * Starts or stops the Bluetooth and location service status monitors.
     */
    void setBleEnabled(boolean enabled);

    /**
     * Closes the database.
     */
    void reset();

    void setService(ProximityPluginService service);

    /**
     * Opens url in the current activity, or the app's settings when nothing can open it.
     */
    void openNotificationSettings(String url);

    CoroutineScope getApplicationCoroutineScope();

    PermissionRepository getLocationPermissionRepository();

    PlayServicesStatusPrompter getPlayServicesStatusPrompter();

    /**
     * The campaign manager.
     */
    MessageTriggerController getMessageTriggerController();

    PluginServiceRunner getPluginServiceRunner();

    /**
     * Status maps of push notification actions.
     */
    ListenerRegistry<Map<String, String>> getStatusStream();

    ProximityServiceStateUpdater getServiceStateUpdater();

    Timer getTimerControl();

    CampaignDataRepository getMessageRepository();

    ObservableProximityService<GeofenceWithConfig, GeofenceEventPayload> getGeofenceProximityService();

    ObservableProximityService<Beacon, EventPayload> observableService();

    /**
     * The Bluetooth service status prompter.
     */
    BluetoothServiceStatusPrompter getBluetoothStatusPrompter();
}

/*
 * Keeps the application context and, on first use, loads the "beacon_locationPermission" shared
 * preferences through AppConfig.
 */
package beacon.permissions

import android.content.Context
import android.content.SharedPreferences
import app.extensions.config.AppConfig

internal class PermissionRepository(context: Context) {
    val appContext: Context = context.applicationContext

    val pluginPreferences: SharedPreferences by lazy {
        AppConfig.getSharedPreferences("beacon_locationPermission")
    }
}

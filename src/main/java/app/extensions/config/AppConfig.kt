package app.extensions.config

import android.content.Context
import android.content.SharedPreferences
import welbemex.kurogo.application.KurogoApplication

/**
 * The application's name and preferences.
 */
object AppConfig {
    @JvmStatic
    fun getApplicationName(): String =
        KurogoApplication.getApplication().let { it.applicationInfo.loadLabel(it.packageManager).toString() }

    @JvmStatic
    fun getSharedPreferences(name: String): SharedPreferences =
        KurogoApplication.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * The URL the app last used, kept under "lastUsedUrl" in the "app_config" preferences.
     */
    @JvmStatic
    fun getLastUsedUrl(): String? = getSharedPreferences("app_config").getString("lastUsedUrl", null)
}

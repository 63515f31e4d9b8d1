package app.dependencies

import android.content.Context
import com.welbemex.beacon.dependencies.EntryPointDependencies

/**
 * Hands every entry point the one shared [EntryPointDependenciesImpl], built on first use.
 */
internal object ComponentProvider {
    private var instance: EntryPointDependencies? = null

    @Synchronized
    fun getOrCreate(context: Context): EntryPointDependencies =
        instance ?: EntryPointDependenciesImpl(context.applicationContext).also { instance = it }
}

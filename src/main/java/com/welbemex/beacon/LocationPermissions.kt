package com.welbemex.beacon

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Whether [permission] is granted to this app.
 */
fun hasLocationPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Whether location may be used in the background. Below Android Q that comes with fine location.
 */
fun hasBackgroundLocationPermission(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        hasLocationPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    } else {
        hasLocationPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

package beacon.framework

import android.os.Parcelable

/**
 * Sealed, so subtypes stay in this module, and each must implement Parcelable.
 */
sealed class BeaconException(message: String, cause: Exception? = null) : Exception(message, null), Parcelable

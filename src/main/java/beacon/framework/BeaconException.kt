package beacon.framework

import android.os.Parcelable

/**
 * Abstract, so only its subtypes are thrown, and each must implement Parcelable.
 */
abstract class BeaconException(message: String, cause: Exception? = null) : Exception(message, cause), Parcelable

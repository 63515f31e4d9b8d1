/*
 * Wraps a Play Services failure as an exception that carries a localized message, whether the
 * error can be resolved, and an optional status code and resolution intent, and lets it cross
 * process boundaries as a Parcelable. The secondary constructor derives all four fields from a
 * Throwable. A ResolvableApiException sets the resolvable flag and the resolution, and any
 * ApiException supplies the status code. writeToParcel and CREATOR must keep the same field order.
 */
package app.error.playservices

import android.app.PendingIntent
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import beacon.framework.BeaconException
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import edu.psu.pennstatego.R

/**
 *  Wraps something that looks like a Play Services
 *  error.
 */
data class PlayServicesException(
    val isResolvable: Boolean,
    override val message: String,
    val statusCode: Int?,
    val resolution: PendingIntent?
) : BeaconException(message),
    Parcelable {

    companion object {
        @JvmField val CREATOR = object: Parcelable.Creator<PlayServicesException> {
            override fun createFromParcel(source: Parcel): PlayServicesException {
                return PlayServicesException(
                    source.readInt() != 0,
                    source.readString()!!,
                    if (source.readInt()!=0) source.readInt() else null,
                    if (source.readInt()!=0) PendingIntent.CREATOR.createFromParcel(source) else null
                )
            }

            override fun newArray(size: Int): Array<PlayServicesException?> = arrayOfNulls(size)
        }

        /**
         * A Throwable that is not an ApiException has a null code here, so it falls to the generic
         * message.
         */
        private fun messageFor(context: Context, throwable: Throwable): String = when ((throwable as? ApiException)?.statusCode
        ) {
            CommonStatusCodes.RESOLUTION_REQUIRED ->
                context.getString(R.string.play_services_failure_resolution_required_message)
            else ->
                context.getString(R.string.play_services_failure_generic_message)
        }
    }

    constructor(context: Context, throwable: Throwable): this(
        throwable is ResolvableApiException,
        messageFor(context, throwable),
        (throwable as? ApiException)?.statusCode,
        (throwable as? ResolvableApiException)?.resolution
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isResolvable) 1 else 0)
        dest.writeString(message)
        if (statusCode != null) {
            dest.writeInt(1)
            dest.writeInt(statusCode)
        } else {
            dest.writeInt(0)
        }
        if (resolution != null) {
            dest.writeInt(1)
            // The presence flag comes first so that createFromParcel knows whether to call
            // PendingIntent.CREATOR.
            resolution.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
    }
}

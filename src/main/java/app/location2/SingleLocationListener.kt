package app.location2

import android.location.Location
import com.google.android.gms.location.LocationListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SingleLocationListener(private val continuation: CancellableContinuation<Location>) : LocationListener {

    override fun onLocationChanged(location: Location) {
        // Resumes only while the continuation is active; otherwise the location is dropped.
        if (continuation.isActive) continuation.resume(location)
    }
}

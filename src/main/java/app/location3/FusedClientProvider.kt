/*
 * Supplies the fused location client for a stream, built from the stream's application context
 * when the lazy is first read.
 */
package app.location3

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

class FusedClientProvider(private val owner: FusedLocationStream) : () -> FusedLocationProviderClient {
    override fun invoke(): FusedLocationProviderClient {
        return LocationServices.getFusedLocationProviderClient(owner.context)
    }
}

package app.location2

import android.location.Location
import f.d.a.a.f.g_2
import h.b.j_2

internal class SingleLocationListener(private val continuation: j_2<Location>) : g_2 {

    override fun onLocationChanged(location: Location) {
        // Resumes only when continuation.a() is true; otherwise the location is dropped.
        if (continuation.a()) continuation.h(location)
    }
}

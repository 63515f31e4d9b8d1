package app.extensions.binder

import android.app.Service
import android.os.Binder

/**
 * The binder a service returns from onBind; it hands local clients the service itself.
 */
class ServiceBinder(val service: Service) : Binder()

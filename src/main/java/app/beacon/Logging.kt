package app.beacon

import android.util.Log

/**
 * Writes the proximity code's debug and info lines, tagged with the source's class name.
 * ProximityPluginService replaces both loggers with its own.
 */
var infoLogger: (Any, String, Throwable?) -> Unit = { source, message, throwable ->
    Log.d(source.javaClass.simpleName, message, throwable)
}

var errorLogger: (Any, String, Throwable?) -> Unit = { source, message, throwable ->
    Log.e(source.javaClass.simpleName, message, throwable)
}

fun log(source: Any, message: String) = infoLogger(source, message, null)

fun logDebug(source: Any, message: String) = infoLogger(source, message, null)

fun logError(source: Any, message: String, throwable: Throwable?) = errorLogger(source, message, throwable)

@JvmName("logSelf")
fun Any.log(message: String) = infoLogger(this, message, null)

fun Any.logInfo(message: String) = infoLogger(this, message, null)

fun Any.logDebug(message: String, throwable: Throwable? = null) = infoLogger(this, message, throwable)

@JvmName("logErrorSelf")
fun Any.logError(message: String, throwable: Throwable?) = errorLogger(this, message, throwable)

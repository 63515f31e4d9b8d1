package app.error

/**
 * An error to show: its code, a one-line summary and the detail text.
 */
class ErrorDetails(val code: Int, val summary: String, val detail: String)

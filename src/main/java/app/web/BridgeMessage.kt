package app.web

/**
 * A message a web page sends to the app: the name of the call and its parameters.
 */
data class BridgeMessage(val name: String, val params: Map<String, String>) {
    fun getParam(key: String): String? = params[key]
}

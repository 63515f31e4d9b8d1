package beacon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Runs [block] in a new child scope and returns its result once it and all its children are done.
 */
suspend fun <T> runScoped(block: suspend CoroutineScope.() -> T): T = coroutineScope(block)

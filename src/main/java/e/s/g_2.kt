package e.s

import kotlinx.coroutines.CoroutineScope

/**
 * Subclasses must supply coroutineContext to act as a scope.
 */
abstract class g_2 : CoroutineScope

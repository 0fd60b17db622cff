package scopes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Process-wide scopes for work that outlives a screen. */
object AppScopes {
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}

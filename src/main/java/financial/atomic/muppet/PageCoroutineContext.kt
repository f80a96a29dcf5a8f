/*
 * Each create call builds a fresh context; its handler logs only the exception's class name, or
 * "unknown" when it has none, never its message.
 */
package financial.atomic.muppet

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlin.coroutines.CoroutineContext

/**
 * The context added to a page's scopes: a name, and a handler that logs an uncaught exception's class.
 */
internal object PageCoroutineContext {
    fun create(): CoroutineContext =
        CoroutineName("Page") + CoroutineExceptionHandler { _, e ->
            Log.d { "Page.coroutine failed exception=" + (e::class.simpleName ?: "unknown") }
        }
}

/*
 * Races page load, load error and a timer on one CompletableDeferred, and complete keeps only the
 * first value: with timeout 5000 and finished at 1200 ms the result is true, and the timer's false
 * is ignored.
 */
package financial.atomic.muppet

import financial.atomic.muppet.impl.Page.Event
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Loads the URL with the headers. Resolves true when the page finishes loading, false on an
 * `error` event or when `timeout` ms pass first.
 */
internal suspend fun GotoTask(page: Page, url: String, headers: Map<String, String>, timeout: Long): Deferred<Boolean> =
    run {
        val loaded = CompletableDeferred<Boolean>()
        // Registered before loadUrl so an early event is not missed.
        page.on(Event.finished) { loaded.complete(true) }
        page.on(Event.error) { loaded.complete(false) }
        page._scope.launch {
            delay(timeout)
            loaded.complete(false)
        }
        page.view().loadUrl(url, headers)
        loaded
    }

/*
 * Emits the browser's closed event, carrying the browser's own handle.
 */
package financial.atomic.muppet.impl

internal suspend fun ClosedEventLambda(browser: Browser<*>): Unit =
    run { browser.emit(Browser.Event.closed, browser.handle()) }

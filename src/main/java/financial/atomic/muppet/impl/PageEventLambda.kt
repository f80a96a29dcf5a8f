/*
 * Emits the browser's page event, carrying the given page's handle.
 */
package financial.atomic.muppet.impl

internal suspend fun PageEventLambda(browser: Browser<*>, page: financial.atomic.muppet.inter.Page<*>): Unit =
    run { browser.emit(Browser.Event.page, page.handle()) }

package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Goes forward in history when it can.
 */
internal suspend fun GoForwardTask(page: Page): Unit =
    run { if (page.view().canGoForward()) page.view().goForward() }

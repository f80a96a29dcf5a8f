package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Clears the WebView's history.
 */
internal suspend fun ClearHistoryTask(page: Page): Unit =
    run { page.view().clearHistory() }

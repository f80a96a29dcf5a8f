package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Returns the WebView's URL, null when it has none.
 */
internal suspend fun UrlTask(page: Page): String? =
    run { page.view().url }

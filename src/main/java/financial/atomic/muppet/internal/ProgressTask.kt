package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Returns the WebView's loading progress.
 */
internal suspend fun ProgressTask(page: Page): Int =
    run { page.view().progress }

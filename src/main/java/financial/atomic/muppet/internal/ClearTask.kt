package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Clears the WebView's cache, with its disk files, and its form data.
 */
internal suspend fun ClearTask(page: Page): Unit =
    run { page.view().clearCache(true); page.view().clearFormData() }

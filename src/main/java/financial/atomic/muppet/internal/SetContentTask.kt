package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Loads the base64 encoded HTML.
 */
internal suspend fun SetContentTask(page: Page, encoded: String): Unit =
    run { page.view().loadData(encoded, "text/html; charset=utf-8", "base64") }

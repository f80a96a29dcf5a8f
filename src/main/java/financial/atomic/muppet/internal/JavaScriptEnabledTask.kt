package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Returns true when JavaScript is enabled.
 */
internal suspend fun JavaScriptEnabledTask(page: Page): Boolean =
    run { page.view().settings.javaScriptEnabled }

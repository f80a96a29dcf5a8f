package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Enables or disables JavaScript.
 */
internal suspend fun SetJavaScriptEnabledTask(page: Page, enabled: Boolean): Unit =
    run { page.view().settings.javaScriptEnabled = enabled }

package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Sets the WebView's user agent.
 */
internal suspend fun SetUserAgentTask(page: Page, userAgent: String): Unit =
    run { page.view().settings.userAgentString = userAgent }

package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Returns the WebView's user agent.
 */
internal suspend fun UserAgentTask(page: Page): String =
    run { page.view().settings.userAgentString }

package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Goes back in history when it can.
 */
internal suspend fun GoBackTask(page: Page): Unit =
    run { if (page.view().canGoBack()) page.view().goBack() }

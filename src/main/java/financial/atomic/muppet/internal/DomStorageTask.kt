package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Enables or disables DOM storage.
 */
internal suspend fun DomStorageTask(page: Page, enabled: Boolean): Unit =
    run { page.view().settings.domStorageEnabled = enabled }

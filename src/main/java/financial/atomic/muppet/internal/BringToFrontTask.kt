package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Brings the page's view in front of its siblings; true when it has a parent.
 */
internal suspend fun BringToFrontTask(page: Page): Boolean =
    run { page.view().bringToFront(); page.view().parent != null }

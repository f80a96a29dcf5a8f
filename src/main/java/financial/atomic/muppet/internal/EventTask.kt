package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Emits an event that the page's script reported.
 */
internal suspend fun EventTask(page: Page, type: String, data: String?): Unit =
    run { page.emit(type, data) }

package financial.atomic.muppet.internal

import android.net.Uri
import financial.atomic.muppet.Page
import financial.atomic.muppet.impl.Page.Event

/**
 * Reports a navigation to a denied host, with its URI.
 */
internal suspend fun BlockedUrlTask(page: Page, uri: Uri): Unit =
    run { page.emit(Event.hostblocked, uri.toString()) }

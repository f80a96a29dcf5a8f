package financial.atomic.muppet.internal

import android.net.Uri
import financial.atomic.muppet.Page
import financial.atomic.muppet.impl.Page.Event

/**
 * Reports a navigation to a host that is not allowed, with its URI.
 */
internal suspend fun HostNotAllowedTask(page: Page, uri: Uri): Unit =
    run { page.emit(Event.hostblocked, uri.toString()) }

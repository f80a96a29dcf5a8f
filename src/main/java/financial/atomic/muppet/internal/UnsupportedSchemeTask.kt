package financial.atomic.muppet.internal

import android.net.Uri
import financial.atomic.muppet.Page
import financial.atomic.muppet.impl.Page.Event

/**
 * Reports a navigation with an unsupported scheme, with its URI.
 */
internal suspend fun UnsupportedSchemeTask(page: Page, uri: Uri): Unit =
    run { page.emit(Event.hostblocked, uri.toString()) }

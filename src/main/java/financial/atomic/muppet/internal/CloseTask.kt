/*
 * Tears a page down in order: detach the view, destroy it, mark the page closed, drop it from the
 * browser's list, then announce it with its handle.
 */
package financial.atomic.muppet.internal

import android.view.ViewGroup
import financial.atomic.muppet.Page
import financial.atomic.muppet.impl.Page.Event

/**
 * Removes and destroys the page's view; the browser forgets the page, which emits `closed`.
 */
internal suspend fun CloseTask(page: Page): Unit =
    run {
        val view = page.view()
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
        page._closed = true
        page.browser()._pages.remove(page)
        page.emit(Event.closed, page.handle())
    }

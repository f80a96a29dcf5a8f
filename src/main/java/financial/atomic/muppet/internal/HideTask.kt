/*
 * Hides the view and emits visible false at once, even while a fade still runs; the fade leaves
 * alpha at 0, which ShowTask resets.
 */
package financial.atomic.muppet.internal

import android.view.View
import financial.atomic.muppet.Page
import financial.atomic.muppet.impl.Page.Event

/**
 * Makes the page's view gone, faded out when `animate`.
 */
internal suspend fun HideTask(page: Page, animate: Boolean): Unit =
    run {
        page.view().apply {
            if (animate) animate().alpha(0f).withEndAction { visibility = View.GONE } else visibility = View.GONE
        }
        page.emit(Event.visible, false)
    }

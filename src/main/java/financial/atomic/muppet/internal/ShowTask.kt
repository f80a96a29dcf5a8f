/*
 * Shows the view and emits visible true; alpha is always set, so a view left at 0 by an animated
 * HideTask becomes opaque again.
 */
package financial.atomic.muppet.internal

import android.view.View
import financial.atomic.muppet.Page
import financial.atomic.muppet.impl.Page.Event

/**
 * Makes the page's view visible, faded in when `animate`.
 */
internal suspend fun ShowTask(page: Page, animate: Boolean): Unit =
    run {
        page.view().apply {
            visibility = View.VISIBLE
            alpha = if (animate) 0f else 1f
            if (animate) animate().alpha(1f)
        }
        page.emit(Event.visible, true)
    }

package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Binds the object to the page's JavaScript under the name.
 */
internal suspend fun ExposeObjectTask(page: Page, obj: Any, name: String): Unit =
    run { page.view().addJavascriptInterface(obj, name) }

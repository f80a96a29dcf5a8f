package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Evaluates the script and hands its value, null as "", to the handler.
 */
internal suspend fun EvaluateCallback(page: Page, js: String, handler: (String) -> Unit): Unit =
    run { handler(page.evaluate(js).await() ?: "") }

package financial.atomic.muppet

/**
 * The handler for `started`: evaluates every user script of the page.
 */
internal fun StartedListener(page: Page): suspend (Emitter.Event<Any>) -> Unit =
    { page._userScripts.toList().forEach { page.evaluate(it) } }

package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Sets a cookie for the URL and writes it out.
 */
internal suspend fun SetCookieTask(page: Page, url: String, value: String): Unit =
    run { page.browser().cookieManager().apply { setCookie(url, value); flush() } }

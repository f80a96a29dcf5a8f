package financial.atomic.muppet.internal

import financial.atomic.muppet.Page

/**
 * Sets whether the page's WebView accepts third-party cookies.
 */
internal suspend fun AcceptThirdPartyCookiesTask(page: Page, enabled: Boolean): Page =
    run { page.browser().cookieManager().setAcceptThirdPartyCookies(page.view(), enabled); page }

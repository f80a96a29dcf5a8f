/*
 * Bridges ktor's cookie plugin to the page's own cookie calls.
 */
package financial.atomic.muppet.page

import io.ktor.client.plugins.cookies.CookiesStorage
import io.ktor.client.plugins.cookies.fillDefaults
import io.ktor.http.Cookie
import io.ktor.http.Url

/**
 * The page's cookies as a ktor cookie storage, so that the page and its requests share one jar.
 * @param transform Applied to each cookie that a request sends.
 */
internal class PageCookieStorage(
    private val _page: financial.atomic.muppet.inter.Page<*>,
    private val transform: (Cookie) -> Cookie,
) : CookiesStorage {
    /**
     * The URL goes to the page as a string; every cookie passes through transform before it is
     * sent.
     */
    override suspend fun get(requestUrl: Url): List<Cookie> = _page.cookies(requestUrl.toString()).map(transform)

    override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
        // fillDefaults fills a missing domain and path from the request URL before the page stores
        // the cookie.
        _page.setCookie(cookie.fillDefaults(requestUrl))
    }

    override fun close() {
    }
}

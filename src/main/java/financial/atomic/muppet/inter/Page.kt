/*
 * Contract a page offers over its view T: navigation, script evaluation, cookies, requests,
 * visibility, screenshots and a host allow list. Most calls suspend; close, the allow-list calls,
 * the callback form of evaluate, parent, handle and view do not.
 */
package financial.atomic.muppet.inter

import financial.atomic.muppet.http.Response
import io.ktor.http.Cookie
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow

/**
 * A browser page over a view of type T.
 */
public interface Page<T> {
    public fun close()

    public suspend fun addUserScript(script: String)

    public fun clearHostAllowList()

    public suspend fun cookies(url: String): List<Cookie>

    public suspend fun setCookie(cookie: Cookie)

    public suspend fun setCookie(cookies: List<Cookie>)

    public suspend fun evaluate(js: String): Deferred<String>

    public fun evaluate(js: String, handler: (String) -> Unit)

    /**
     * Resolves true on load, false on an error or after timeout milliseconds.
     */
    public suspend fun goto_(url: String, headers: Map<String, String>, timeout: Long): Deferred<Boolean>

    /**
     * Browser.open sets the parent: null through newPage, the opening page for a popup.
     */
    public fun parent(): Page<T>?

    public suspend fun progress(): Int

    public fun handle(): String

    public suspend fun hide(animate: Boolean)

    public suspend fun request(
        method: String,
        url: String,
        data: String?,
        headers: Map<String, String>?,
        followRedirects: Boolean = true,
        stream: Flow<ByteArray>? = null,
    ): Response

    /**
     * width and height are in pixels; quality is a fraction from 0 to 1.
     */
    public suspend fun screenshot(width: Int, height: Int, quality: Double): String

    public fun setHostAllowList(allowed: List<String>)

    public suspend fun setUserAgent(userAgent: String)

    public suspend fun show(animate: Boolean)

    public suspend fun url(): String?

    public suspend fun userAgent(): String

    public fun view(): T
}

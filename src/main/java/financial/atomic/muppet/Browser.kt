/*
 * Builds pages as WebViews in one container and passes them to the base browser, which keeps and
 * announces them. Every page goes through open, which needs the main thread: _newPage reaches it
 * on Dispatchers.Main, and popups reach it from WebChromeClientImpl's callback.
 */
package financial.atomic.muppet

import android.content.pm.ApplicationInfo
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import financial.atomic.muppet.internal.EnvironmentFlags
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The library's start: opens pages, each a WebView added to the container.
 * @param container The view group that holds the pages' WebViews.
 */
open class Browser(private val container: ViewGroup) : financial.atomic.muppet.impl.Browser<WebView>() {
    init {
        // Infix and binds tighter than !=, so this tests (flags and FLAG_DEBUGGABLE) != 0; each
        // new Browser overwrites the shared flag.
        EnvironmentFlags.debug = container.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    internal fun open(parent: Page?): Page =
        Page(this, WebView(container.context)).also {
            it._parent = parent
            container.addView(it.view())
            _pages.add(it)
        }

    /**
     * newPage returns only after the page's _initialized completes, and the wait runs after
     * leaving the main context.
     */
    override suspend fun _newPage(): Page =
        withContext(Dispatchers.Main) { open(null) }.also { it._initialized.await() }

    /**
     * Opens a new page.
     */
    override suspend fun newPage(): Page = super.newPage() as Page

    /**
     * Returns the cookie manager that the pages share.
     */
    fun cookieManager(): CookieManager = CookieManager.getInstance()

    /**
     * Removes all cookies.
     * @return what the cookie manager answered.
     */
    suspend fun clearAllCookies(): Boolean =
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                cookieManager().removeAllCookies { continuation.resume(it) }
            }
        }
}

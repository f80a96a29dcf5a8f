/*
 * Robolectric tests of a Page's WebView work: loading and history, script evaluation and the
 * JavaScript bridge, HTML content, cookies, settings, visibility, screenshots and closing. Each
 * test uses a page opened fresh in @Before. It inspects the Robolectric shadow returned by
 * page.web() to see what the page called on its WebView. Waiting operations run through drive or
 * start, and while the page waits, script results are handed in with page.answer.
 */
package financial.atomic.muppet

import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import financial.atomic.muppet.internal.CookieParser
import io.ktor.http.Cookie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlinx.coroutines.CompletableDeferred

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private lateinit var page: Page

    @Before
    fun open() {
        page = openBrowser().let { drive { it.newPage() } }
    }

    @Test
    fun navigates() {
        // Makes the shadow WebView report started and finished for each load, which goto_ needs
        // before it can resolve true.
        page.web().performSuccessfulPageLoadClientCallbacks()
        val loaded = drive { page.goto_("https://example.com/", mapOf("X-Trace" to "1"), 5_000) }
        assertEquals(mapOf("X-Trace" to "1"), page.web().lastAdditionalHttpHeaders)
        assertTrue(loaded.get())
        assertEquals("https://example.com/", drive { page.url() })
        page.web().setCanGoBack(true)
        // Only canGoBack is set, so goBack reaches the WebView once and goForward never does.
        drive { page.goBack(); page.goForward(); page.clearHistory(); page.clear() }
        assertEquals(1, page.web().goBackInvocations)
        assertEquals(0, page.web().goForwardInvocations)
        // clear() empties the cache, including disk files, and clears form data.
        assertTrue(page.web().wasClearHistoryCalled() && page.web().didClearCacheIncludeDiskFiles() && page.web().wasClearFormDataCalled())
    }

    @Test
    fun gotoFailsOnErrorOrTimeout() {
        // No load callbacks are enabled here, so this load ends only through the error event or
        // the timeout.
        val failed = drive { page.goto_("https://example.com/", emptyMap(), 5_000) }
        drive { page.emit("error", "error-host-lookup") }
        assertFalse(failed.get())
        assertFalse(drive { page.goto_("https://example.com/", emptyMap(), 10) }.get())
    }

    @Test
    fun evaluatesScripts() {
        val title = start { page.evaluate("document.title").await() }
        // The script reaches the WebView as a quoted JSON string, not as raw code.
        until { page.web().lastEvaluatedJavascript?.contains("\"document.title\"") == true }
        page.answer("Home")
        assertEquals("Home", title.get())

        val failure = page.next("operationFailed")
        val thrown = start { page.evaluate("boom()").await() }
        until { page.web().lastEvaluatedJavascript.contains("boom()") }
        // A failed script gives the caller null and emits operationFailed, whose JSON names the
        // operation and the kind.
        page.answer(null, failed = true)
        assertNull(thrown.get())
        assertEquals("""{"operation":"evaluate","kind":"script"}""", failure.get())

        val handed = CompletableDeferred<String>()
        // The callback form hands on an empty string when the result is null.
        page.evaluate("null") { handed.complete(it) }
        until { page.web().lastEvaluatedJavascript.contains("\"null\"") }
        page.answer(null)
        assertEquals("", handed.get())

        val content = start { page.content() }
        until { page.web().lastEvaluatedJavascript.contains("outerHTML") }
        page.answer("<html></html>")
        assertEquals("<html></html>", content.get())

        // The user script runs again on a later load, so it shows up after loadUrl.
        drive { page.addUserScript("window.ready = 1") }
        page.web().performSuccessfulPageLoadClientCallbacks()
        page.view().loadUrl("https://example.com/")
        until { page.web().lastEvaluatedJavascript.contains("window.ready = 1") }

        val bound = Any()
        drive { page.exposeObject("native", bound) }
        assertSame(bound, page.web().getJavascriptInterface("native"))

        val clicked = CompletableDeferred<Emitter.Event<Any>>()
        // Adding a listener injects an addEventListener call into the page. Events come back
        // through the bridge object's event(name, data) method, which is called here by
        // reflection.
        val listening = start { page.addEventListener("document", "ping") { clicked.complete(it) } }
        until { page.web().lastEvaluatedJavascript.contains("addEventListener('ping'") }
        page.answer(null)
        listening.get()
        val bridge = page.web().getJavascriptInterface(page._jsObjectName)
        bridge.javaClass.getMethod("event", String::class.java, String::class.java).invoke(bridge, "ping", "pong")
        assertEquals("pong", clicked.get().data)
    }

    @Test
    fun setsContent() {
        // The HTML goes out base64-encoded with the URL-safe alphabet and a UTF-8 charset, so é
        // survives the round trip.
        drive { page.setContent("<p>héllo</p>") }
        val data = page.web().lastLoadData
        assertEquals("text/html; charset=utf-8", data.mimeType)
        assertEquals("base64", data.encoding)
        assertEquals("<p>héllo</p>", String(Base64.decode(data.data, Base64.URL_SAFE), Charsets.UTF_8))
    }

    @Test
    fun sharesCookies() {
        drive {
            // All three setCookie forms write to the same store, and cookie joins the entries in
            // the order they were set.
            page.setCookie("https://a.test/", "x=1")
            page.setCookie(Cookie("y", "2", domain = "a.test", path = "/", secure = true))
            page.setCookie(listOf(Cookie("z", "3", domain = "a.test", path = "/")))
        }
        assertEquals("x=1; y=2; z=3", drive { page.cookie("https://a.test/") })
        val cookies = drive { page.cookies("https://a.test/") }
        assertEquals(listOf("x" to "1", "y" to "2", "z" to "3"), cookies.map { it.name to it.value })
        // Parsed cookies take their domain from the URL's host.
        assertEquals("a.test", cookies[0].domain)
        drive { page.goto_("https://a.test/", emptyMap(), 1) }
        // With no argument, cookie reads for the URL that goto_ loaded.
        assertEquals("x=1; y=2; z=3", drive { page.cookie() })

        assertTrue(drive { page.clearAllCookies() })
        assertEquals("", drive { page.cookie("https://a.test/") })
    }

    @Test
    fun parsesCookieHeaders() {
        // Segments without "=" or with an empty name are dropped. Only the first "=" splits, so
        // "b=x=y" keeps "x=y".
        assertEquals(listOf("a" to "1", "b" to "x=y"), CookieParser.parse("a=1; ; novalue; =2; b=x=y"))
        assertEquals(emptyList<Pair<String, String>>(), CookieParser.parse(""))
    }

    @Test
    fun changesSettings() {
        drive {
            page.setJavaScriptEnabled(false)
            page.setDomStorageEnabled(false)
            page.setUserAgent("Agent/1")
        }
        assertFalse(drive { page.isJavaScriptEnabled() })
        // Read straight from the WebView settings, showing the setter reached them.
        assertFalse(page.view().settings.domStorageEnabled)
        assertEquals("Agent/1", drive { page.userAgent() })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun showsHidesAndShoots() {
        val hidden = page.next("visible")
        drive { page.hide(false) }
        assertEquals(View.GONE, page.view().visibility)
        assertEquals(false, hidden.get())
        val shown = page.next("visible")
        drive { page.show(true) }
        assertEquals(View.VISIBLE, page.view().visibility)
        assertEquals(true, shown.get())
        assertTrue(drive { page.bringToFront() })

        // The screenshot comes back as base64 JPEG at the requested 40 by 30 size.
        val jpeg = Base64.decode(drive { page.screenshot(40, 30, 0.8) }, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(40 to 30, bitmap.width to bitmap.height)
    }

    @Test
    fun closes() {
        val closed = page.next("closed")
        val container = page.view().parent as android.view.ViewGroup
        // close detaches the view, destroys the WebView, emits closed with the handle and drops
        // the page from the browser.
        page.close()
        assertEquals(page.handle(), closed.get())
        assertEquals(0, container.childCount)
        assertTrue(page._closed && page.web().wasDestroyCalled())
        assertFalse(page in page.browser()._pages)
    }
}

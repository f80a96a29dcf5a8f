/*
 * Opens two pages in a Robolectric activity, checks the setup each gets, then closes the browser
 * and expects both close events and an empty container.
 */
package financial.atomic.muppet

import android.view.ViewGroup
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @Test
    fun opensInitializedPagesAndClosesThem() {
        val browser = openBrowser()
        // Listeners go on before the calls that fire them, since next only sees later events.
        val announced = browser.next("page")
        val page = drive { browser.newPage() }
        val second = drive { browser.newPage() }
        assertEquals(page.handle(), announced.get())
        assertNotSame(page.view(), second.view())
        val settings = page.view().settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.supportMultipleWindows())
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.cacheMode)
        assertNotNull(page.web().getJavascriptInterface(page._jsObjectName))
        assertTrue(page.web().webViewClient is WebViewClientImpl && page.web().webChromeClient is WebChromeClientImpl)
        val container = page.view().parent as ViewGroup
        // Both pages' WebViews sit in the one container.
        assertEquals(2, container.childCount)

        val closed = page.next("closed")
        val browserClosed = browser.next("closed")
        drive { browser.close() }
        assertEquals(browser.handle(), browserClosed.get())
        assertEquals(page.handle(), closed.get())
        // Views are removed on the main thread, so the looper is pumped until the container
        // empties.
        until { container.childCount == 0 }
    }
}

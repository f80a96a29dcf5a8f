/*
 * Robolectric tests of where a Page lets its WebView go and which events it reports. Each test
 * calls the page's WebViewClient and WebChromeClient callbacks by hand. It then checks the return
 * value, the activities started on the shadowed activity, or the value of the next named page
 * event. Listeners from page.next are always taken before the callback that fires them. Permission
 * answers go back through the activity's onRequestPermissionsResult, which hands them on to its
 * fragments.
 */
package financial.atomic.muppet

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * setup() runs the activity through create, start and resume, so the browser opens on a live
     * FragmentActivity.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * JUnit makes a new instance for every test, so each test gets its own activity and page, and
     * no allow or deny list carries over.
     */
    private val page = openBrowser(activity).let { drive { it.newPage() } }

    /**
     * A true result from shouldOverrideUrlLoading means the WebView does not load the URL itself.
     * A false result means it loads normally.
     */
    private fun navigate(url: String) = page.web().webViewClient.shouldOverrideUrlLoading(page.view(), mainFrame(url))

    /**
     * Holds only when the navigation was stopped and the hostblocked event named that same URL. A
     * link handed to another app does not count.
     */
    private fun blocks(url: String): Boolean {
        val blocked = page.next("hostblocked")
        assertTrue(navigate(url))
        return blocked.get() == url
    }

    @Test
    fun followsTheNavigationPolicy() {
        page.setHostAllowList(listOf("example.com"))
        page.setUrlDenyList(listOf("ads"))
        assertFalse(navigate("https://www.example.com/a"))
        assertTrue(blocks("https://other.org/"))
        // The host passes the allow list, but the deny list still wins because "ads" appears in
        // the URL.
        assertTrue(blocks("https://ads.example.com/"))
        assertTrue(navigate("mailto:a@example.com"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(navigate("tel:123"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        // From here Robolectric throws when no activity resolves an intent. The links must still
        // be kept out of the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(navigate("mailto:a@example.com") && navigate("tel:123"))
    }

    @Test
    fun matchesHostsIntentsAndSchemes() {
        // With no allow list set, every host is allowed.
        assertTrue(page.isHostAllowed("https://any.org/"))
        // A leading dot allows subdomains only. A bare name allows itself and its subdomains. Case
        // is ignored.
        page.setHostAllowList(listOf(".example.com", "site.org", ""))
        assertTrue(page.isHostAllowed("https://A.Example.com/"))
        assertFalse(page.isHostAllowed("https://example.com/"))
        assertTrue(page.isHostAllowed("https://SITE.org/") && page.isHostAllowed("https://www.site.org/"))
        // badsite.org ends in site.org, but not at a dot, so it fails.
        assertFalse(page.isHostAllowed("https://badsite.org/"))
        // A list holding only an empty entry still restricts, and that entry matches nothing.
        page.setHostAllowList(listOf(""))
        assertFalse(page.isHostAllowed("https://any.org/"))

        // Clearing restores allow-all, so the next check isolates the deny list. That list matches
        // "TRACK" inside "tracker" regardless of case.
        page.clearHostAllowList()
        page.setUrlDenyList(listOf("TRACK"))
        assertTrue(blocks("https://cdn.tracker.net/"))
        page.setIntentAllowList(listOf("app.maps"))
        // The package is on the intent allow list, so the intent is launched. Its explicit
        // component is dropped and CATEGORY_BROWSABLE is added.
        assertTrue(navigate("intent://place#Intent;scheme=geo;package=app.maps;component=app.other/.Run;end"))
        val launched = shadowOf(activity).nextStartedActivity
        assertEquals("app.maps", launched.`package`)
        assertTrue(launched.component == null && launched.hasCategory(Intent.CATEGORY_BROWSABLE))
        // Only the package is checked, so an extra naming an allowed package does not let app.pay
        // through.
        assertTrue(blocks("intent://pay#Intent;scheme=pay;package=app.pay;S.to=app.maps;end"))
        assertTrue(blocks("ftp://files.example.com/"))
    }

    @Test
    fun reportsPageEvents() {
        val client = page.web().webViewClient
        val chrome = page.web().webChromeClient
        val view = page.view()
        // associateWith keeps the listed order, so the values line up with the callbacks below.
        val events = listOf("started", "finished", "locationchange", "progress", "console", "error").associateWith { page.next(it) }
        client.onPageStarted(view, "https://example.com/", null)
        client.onPageFinished(view, "https://example.com/")
        client.doUpdateVisitedHistory(view, "https://example.com/b", false)
        chrome.onProgressChanged(view, 42)
        chrome.onConsoleMessage(ConsoleMessage("hi", "app.js", 1, ConsoleMessage.MessageLevel.LOG))
        client.onReceivedError(view, mainFrame("https://example.com/"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_TIMEOUT
            override fun getDescription() = "timeout"
        })
        assertEquals(
            listOf("https://example.com/", "https://example.com/", "https://example.com/b", 42, "hi", "error-timeout"),
            events.values.map { it.get() },
        )
        // A fresh listener is taken for each status. 404 gives "Not Found" rather than the
        // response's own "x", while 418 falls back to the bare number.
        val httpErrors = listOf(404, 418).map { status ->
            page.next("error").also {
                client.onReceivedHttpError(view, mainFrame("https://example.com/"), WebResourceResponse("text/html", "utf-8", status, "x", emptyMap(), null))
            }.get()
        }
        assertEquals(listOf("Not Found", "418"), httpErrors)

        val popupEvent = page.next("popup")
        val transport = view.WebViewTransport()
        // The page creates a popup, puts its WebView into the transport carried by the Message,
        // and sends the message on.
        chrome.onCreateWindow(view, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        // The popup is appended to the browser's pages, so it is the last one.
        val popup = page.browser()._pages.last() as Page
        assertSame(popup.view(), transport.webView)
        assertSame(page, popup.parent())
        assertEquals(popup.handle(), popupEvent.get())

        val close = popup.next("close")
        val closed = popup.next("closed")
        popup.web().webChromeClient.onCloseWindow(popup.view())
        close.get()
        assertEquals(popup.handle(), closed.get())
    }

    /**
     * Returns "granted" or "denied". If the page asks Android rather than answering at once, the
     * request must be for CAMERA alone, and it is answered as granted through the activity.
     */
    private fun askCamera(page: Page): String {
        val answer = CompletableDeferred<String>()
        page.web().webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://example.com/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answer.complete("granted") }
            override fun deny() { answer.complete("denied") }
        })
        until { answer.isCompleted || shadowOf(activity).lastRequestedPermission != null }
        shadowOf(activity).lastRequestedPermission?.let {
            assertEquals(listOf(Manifest.permission.CAMERA), it.requestedPermissions.toList())
            activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        return answer.get()
    }

    @Test
    fun asksForTheCamera() {
        assertEquals("granted", askCamera(page))
        // This browser sits on a view built from the Application, not an activity, so the camera
        // request is denied.
        val outside = Browser(FrameLayout(RuntimeEnvironment.getApplication()))
        assertEquals("denied", askCamera(drive { outside.newPage() }))
    }

    @Test
    fun grantsTheCameraAtOnceWhenAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        assertEquals("granted", askCamera(page))
        // With CAMERA already held, Android is never asked.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }
}

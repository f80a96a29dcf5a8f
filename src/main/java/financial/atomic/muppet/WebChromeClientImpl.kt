/*
 * Turns WebView chrome callbacks into page events, each emitted on the page's scope so the
 * callback returns at once.
 */
package financial.atomic.muppet

import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import financial.atomic.muppet.impl.Page.Event
import kotlinx.coroutines.launch

/**
 * Hands the WebView's progress, console, windows and permission requests on to the page.
 */
internal class WebChromeClientImpl(private val page: Page) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) = emit(Event.progress, newProgress)

    /**
     * Returning true marks the console message as handled.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        emit(Event.console, consoleMessage.message())
        return true
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // Goes through open, not newPage, so the popup skips the _initialized wait; this page
        // becomes its parent.
        val popup = page.browser().open(page)
        (resultMsg.obj as WebView.WebViewTransport).webView = popup.view()
        // The transport carries the new WebView back to the WebView that asked for the window;
        // sending the message completes the creation.
        resultMsg.sendToTarget()
        emit(Event.popup, popup.handle())
        return true
    }

    override fun onCloseWindow(window: WebView) {
        page._scope.launch {
            page.emit(Event.close, page.handle())
            page.close()
        }
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only camera requests are handled here: with no permission fragment the request is
        // denied, and a grant covers only video capture.
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE !in request.resources) return super.onPermissionRequest(request)
        val fragment = page.getPermissionFragment() ?: return request.deny()
        fragment.requestCamera { granted ->
            if (granted) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else request.deny()
        }
    }

    private fun emit(type: Event, data: Any) {
        page._scope.launch { page.emit(type, data) }
    }
}

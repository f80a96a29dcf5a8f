/*
 * Maps WebView navigation and load callbacks onto page events emitted on the page's scope, and
 * asks the page whether to block each navigation.
 */
package financial.atomic.muppet

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import financial.atomic.muppet.impl.Page.Event
import kotlinx.coroutines.launch

/**
 * Hands the WebView's navigations to the page's policy and its load callbacks on as page events.
 */
internal class WebViewClientImpl(private val page: Page) : WebViewClient() {
    /**
     * True makes the WebView skip loading the URL.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        page.shouldOverrideUrl(request.url)

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = emit(Event.started, url)

    override fun onPageFinished(view: WebView, url: String) = emit(Event.finished, url)

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) =
        emit(Event.locationchange, url)

    /**
     * Only main-frame failures are reported, so a broken image or script inside the page neither
     * emits error nor ends a GotoTask as false.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) emit(Event.error, page.mapErrorCodeToMessage(error.errorCode))
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        val status = errorResponse.statusCode
        // Uses the status name when httpStatusName knows one, else the bare number, such as "404".
        if (request.isForMainFrame) emit(Event.error, page.httpStatusName(status) ?: status.toString())
    }

    private fun emit(type: Event, data: Any) {
        page._scope.launch { page.emit(type, data) }
    }
}

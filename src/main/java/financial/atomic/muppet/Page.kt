/*
 * Controls one Android WebView as a scripted browser page and forwards most operations to task
 * functions run on the main thread. The constructor installs this page's WebView and Chrome
 * clients. `initialize` then turns on JavaScript and DOM storage and exposes a bridge object whose
 * callbacks complete pending evaluations and dispatch DOM events. `shouldOverrideUrl` decides each
 * navigation by scheme, using a host deny list, `isHostAllowed` and an intent package allow list.
 * Cookies go through the browser's cookie manager. Plain HTTP requests use a separate OkHttp
 * client instead of the WebView.
 */
package financial.atomic.muppet

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity
import financial.atomic.muppet.impl.CustomerSafeNavigation
import financial.atomic.muppet.impl.customerSafeNavigation
import financial.atomic.muppet.internal.AcceptThirdPartyCookiesTask
import financial.atomic.muppet.internal.BlockedUrlTask
import financial.atomic.muppet.internal.BringToFrontTask
import financial.atomic.muppet.internal.ClearHistoryTask
import financial.atomic.muppet.internal.ClearTask
import financial.atomic.muppet.internal.CloseTask
import financial.atomic.muppet.internal.CookieParser
import financial.atomic.muppet.internal.DomStorageTask
import financial.atomic.muppet.internal.EvaluateCallback
import financial.atomic.muppet.internal.EvaluateFailedTask
import financial.atomic.muppet.internal.EvaluateTask
import financial.atomic.muppet.internal.EventTask
import financial.atomic.muppet.internal.ExposeObjectTask
import financial.atomic.muppet.internal.GoBackTask
import financial.atomic.muppet.internal.GoForwardTask
import financial.atomic.muppet.internal.HideTask
import financial.atomic.muppet.internal.HostNotAllowedTask
import financial.atomic.muppet.internal.IntentNavigationTask
import financial.atomic.muppet.internal.JavaScriptEnabledTask
import financial.atomic.muppet.internal.OkHttpNetworkInterceptor
import financial.atomic.muppet.internal.ProgressTask
import financial.atomic.muppet.internal.ScreenshotTask
import financial.atomic.muppet.internal.SetContentTask
import financial.atomic.muppet.internal.SetCookieTask
import financial.atomic.muppet.internal.SetJavaScriptEnabledTask
import financial.atomic.muppet.internal.SetUserAgentTask
import financial.atomic.muppet.internal.ShowTask
import financial.atomic.muppet.internal.UnsupportedSchemeTask
import financial.atomic.muppet.internal.UrlTask
import financial.atomic.muppet.internal.UserAgentTask
import io.ktor.http.Cookie
import io.ktor.http.CookieEncoding
import io.ktor.http.renderSetCookieHeader
import java.io.IOException
import java.io.StringReader
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * A browser page backed by a WebView.
 */
open class Page internal constructor(
    browser: financial.atomic.muppet.inter.Browser<WebView>,
    webView: WebView,
) : financial.atomic.muppet.impl.Page<WebView>(
    browser = browser,
    _wv = webView
), financial.atomic.muppet.inter.Page<WebView> {
    /**
     * Scripts collected by `addUserScript`, kept in insertion order with duplicates retained;
     * internal so other classes in the module can read them.
     */
    internal val _userScripts = mutableListOf<String>()

    /**
     * Package names that `intent:` URIs may launch. While empty, `isIntentAllowed` refuses every
     * intent.
     */
    private val _intentAllowList = mutableListOf<String>()

    /**
     * Host fragments that block http(s) navigation. While empty, no host is denied.
     */
    private val _urlDenyList = mutableListOf<String>()

    /**
     * Base client for `_request`. Each call derives a client from it with `newBuilder`, which
     * keeps this network interceptor and shares the connection pool.
     */
    private val _okclient = OkHttpClient.Builder()
        .addNetworkInterceptor(OkHttpNetworkInterceptor())
        .build()

    /**
     * Runs at construction, so the WebView is bound to this page's clients before `initialize` is
     * ever called.
     */
    init {
        setupWebViewClient()
        setupWebChromeClient()
    }

    // Matches the URI's host against the deny list (case-insensitive substring match).
    private fun isUrlDenied(uri: Uri): Boolean {
        // An empty list short-circuits without parsing anything.
        if (_urlDenyList.isEmpty()) return false
        val host = uri.host ?: ""
        // This is a substring match, not a domain match. For example, fragment "track" matches
        // host "ads.tracker.com" and also "backtrack.org". A URI without a host becomes "", which
        // matches only an empty fragment.
        return _urlDenyList.any { host.contains(it, ignoreCase = true) }
    }

    // Matches the intent's target package against the intent allow list (case-insensitive).
    private fun isIntentAllowed(uri: Uri): Boolean {
        if (_intentAllowList.isEmpty()) return false
        // A URI that `parseUri` rejects gives a null package. A null never equals a non-null list
        // entry, so such intents are refused.
        val targetPackage = runCatching {
            // `URI_INTENT_SCHEME` parses the `intent:...#Intent;...;end` form, where `package`
            // comes from its `package=` field and may be null.
            Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).`package`
        }.getOrNull()
        return _intentAllowList.any { targetPackage.equals(it, ignoreCase = true) }
    }

    /**
     * Returns the single headless permission fragment for the hosting activity, creating it if
     * needed. Returns null when the context is not a live `FragmentActivity` or its state is
     * already saved.
     */
    internal fun getPermissionFragment(): PermissionFragment? {
        val context = _wv.context
        val activity = context as? FragmentActivity
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            Log.d { cameraUnsupportedContextMessage() }
            return null
        }

        val fm = activity.supportFragmentManager
        // Once the manager's state is saved, adding fragments is no longer reliable, so the
        // fragment is reported as unavailable instead.
        if (fm.isStateSaved) {
            Log.d { cameraFragmentStateSavedMessage() }
            return null
        }

        // Lookup by a fixed tag lets repeated calls reuse one fragment instead of stacking copies.
        val existing = fm.findFragmentByTag("PermissionFragment") as? PermissionFragment
        if (existing != null) return existing

        val newFragment = PermissionFragment()
        try {
            // `commitAllowingStateLoss` schedules the add asynchronously, so the fragment returned
            // below may not be attached yet.
            fm.beginTransaction()
                .add(newFragment, "PermissionFragment")
                .commitAllowingStateLoss()
            return newFragment
        } catch (e: Exception) {
            Log.d { cameraFragmentCreationFailedMessage(e) }
            return null
        }
    }

    /**
     * Order matters: JavaScript and DOM storage are enabled before the bridge object is exposed.
     * `setupJSObject` also registers the `started` listener.
     */
    override suspend fun initialize() {
        setJavaScriptEnabled(true)
        setDomStorageEnabled(true)
        setupJSObject()

        // WebView settings for popup windows; caching disabled
        view().settings.apply {
            // Allows scripts to open windows without a user gesture. Together with multiple-window
            // support, this makes the WebView ask its Chrome client to create popups.
            // `LOAD_NO_CACHE` sends every load to the network.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
    }

    override suspend fun _close() {
        // WebView methods must run on its UI thread, so this and the other task wrappers switch to
        // `Dispatchers.Main` before calling the task.
        withContext(Dispatchers.Main) {
            CloseTask(this@Page)
        }
    }

    /**
     * Adds a script to the page's user scripts.
     * @param script Script to be evaluated.
     */
    override suspend fun addUserScript(script: String) {
        // Only stored here. Adding a script does not run it on the current page.
        _userScripts.add(script)
    }

    /**
     * Makes the page invisible.
     * @param animate Whether to animate.
     */
    override suspend fun hide(animate: Boolean) {
        withContext(Dispatchers.Main) {
            HideTask(this@Page, animate)
        }
    }

    /**
     * Makes the page visible.
     * @param animate Whether to animate.
     */
    override suspend fun show(animate: Boolean) {
        withContext(Dispatchers.Main) {
            ShowTask(this@Page, animate)
        }
    }

    /**
     * Returns the Boolean reported by `BringToFrontTask`.
     */
    suspend fun bringToFront(): Boolean {
        return withContext(Dispatchers.Main) {
            BringToFrontTask(this@Page)
        }
    }

    /**
     * Returns the browser this page belongs to.
     */
    fun browser(): Browser = browser as Browser

    /**
     * Clears this WebView's data.
     */
    suspend fun clear() {
        withContext(Dispatchers.Main) {
            ClearTask(this@Page)
        }
    }

    /**
     * Clears this WebView's history.
     */
    suspend fun clearHistory() {
        withContext(Dispatchers.Main) {
            ClearHistoryTask(this@Page)
        }
    }

    /**
     * Clears all cookies of the browser.
     */
    suspend fun clearAllCookies(): Boolean {
        // Cookies are browser-wide, so this clears them for every page of the browser, not just
        // this one.
        return browser().clearAllCookies()
    }

    /**
     * Returns the cookie string for the URL, or for the current URL when none is given.
     * @param url The URL for which the cookies are requested.
     */
    suspend fun cookie(url: String? = null): String {
        // Falls back to the current URL. When neither an argument nor a current URL exists, the
        // result is "" without asking the cookie manager.
        val url = url ?: this.url() ?: return ""
        // The cookie manager returns null when no cookie matches, and that is turned into "".
        return browser().cookieManager().getCookie(url) ?: ""
    }

    /**
     * Returns all cookies that will be sent to the provided url.
     */
    override suspend fun cookies(url: String): List<Cookie> {
        // A malformed URL yields an empty list instead of throwing.
        val u = runCatching { URL(url) }.getOrNull() ?: return emptyList()
        val set = cookie(url)
        val host = u.host
        return CookieParser
            .parse(set)
            .map { (name, value) ->
                Cookie(
                    name = name,
                    value = value,
                    encoding = CookieEncoding.RAW,
                    domain = host,
                    path = "/",
                )
            }
    }

    // Reads a JSON value leniently; strings are unquoted, null yields null.
    private fun parseJsonString(json: String?): String? {
        if (json == null) return null
        val reader = JsonReader(StringReader(json))
        // Lenient mode accepts a bare top-level value, such as the scalar string an evaluation
        // returns.
        reader.isLenient = true
        try {
            if (reader.peek() == JsonToken.NULL) return null
            // A JSON string token is returned unquoted: the input `"abc"` in quotes gives abc.
            return if (reader.peek() == JsonToken.STRING) reader.nextString() else reader.toString()
        } catch (e: IOException) {
            Log.d { parseFailedMessage(e) }
            return null
        } finally {
            // A failure while closing is only logged, so it never replaces the value already
            // returned.
            try {
                reader.close()
            } catch (e: IOException) {
                Log.d { parseCloseFailedMessage(e) }
            }
        }
    }

    /**
     * Returns the content of the page.
     */
    suspend fun content(): String {
        // `?.` and `|| ''` make the script itself yield "" when the document has no root element,
        // and the elvis covers a null result.
        return evaluate("document.documentElement?.outerHTML || ''").await() ?: ""
    }

    /**
     * Evaluates a script.
     * @param js Script to run.
     */
    override suspend fun evaluate(js: String): Deferred<String> {
        // Returns the Deferred without waiting, so the caller decides when to await it.
        return withContext(Dispatchers.Main) {
            EvaluateTask(this@Page, js)
        }
    }

    /**
     * Evaluates a script.
     * @param js Script to run.
     * @param handler Callback invoked with the result of the evaluated script.
     */
    override fun evaluate(js: String, handler: (String) -> Unit) {
        // Does not suspend. The evaluation is launched in `_scope`, so this returns at once and
        // the handler runs later with the result.
        _scope.launch {
            EvaluateCallback(this@Page, js, handler)
        }
    }

    /**
     * Shortcut for exposing an object to JavaScript.
     * @param name Name of the bound object.
     * @param obj Object to be bound.
     */
    @SuppressLint("JavascriptInterface")
    suspend fun exposeObject(name: String, obj: Any) {
        withContext(Dispatchers.Main) {
            // The task takes the object before the name, which is the reverse of this method's
            // parameter order.
            ExposeObjectTask(this@Page, obj, name)
        }
    }

    /**
     * Navigate to the previous page in history.
     */
    suspend fun goBack() {
        withContext(Dispatchers.Main) {
            GoBackTask(this@Page)
        }
    }

    /**
     * Navigate to the next page in history.
     */
    suspend fun goForward() {
        withContext(Dispatchers.Main) {
            GoForwardTask(this@Page)
        }
    }

    /**
     * Goes to the specified URL.
     * @param url URL to navigate page to.
     * @param headers HTTP headers for the request.
     * @param timeout Amount of time to wait for a navigation to complete.
     * @return a deferred boolean determining whether the navigation is successful.
     */
    override suspend fun goto_(
        url: String,
        headers: Map<String, String>,
        timeout: Long,
    ): Deferred<Boolean> {
        return withContext(Dispatchers.Main) {
            // The timeout is handed to `GotoTask`, and the returned Deferred completes with the
            // navigation outcome.
            GotoTask(this@Page, url, headers, timeout)
        }
    }

    /**
     * Returns the page's loading progress.
     */
    override suspend fun progress(): Int {
        return withContext(Dispatchers.Main) {
            ProgressTask(this@Page)
        }
    }

    /**
     * Returns true when JavaScript is enabled.
     */
    suspend fun isJavaScriptEnabled(): Boolean {
        return withContext(Dispatchers.Main) {
            JavaScriptEnabledTask(this@Page)
        }
    }

    /**
     * Builds fixed `key=value` log lines. Exceptions contribute only their class's simple name,
     * and anonymous classes, which have none, appear as "unknown".
     */
    companion object {
        private fun cameraFragmentStateSavedMessage(): String =
            "Page.permission camera decision=unavailable reason=fragmentStateSaved"

        private fun cameraFragmentCreationFailedMessage(e: Exception): String =
            "Page.permission camera decision=unavailable reason=fragmentCreationFailed exception=" +
                (e::class.simpleName ?: "unknown")

        private fun cameraUnsupportedContextMessage(): String =
            "Page.permission camera decision=unavailable reason=unsupportedContext"

        private fun parseFailedMessage(e: IOException): String =
            "Page.parse failed exception=" + (e::class.simpleName ?: "unknown")

        private fun parseCloseFailedMessage(e: IOException): String =
            "Page.parse closeFailed exception=" + (e::class.simpleName ?: "unknown")

        /**
         * The requested-navigation line is built by `CustomerSafeNavigation` itself.
         */
        private fun requestedLogMessage(navigation: CustomerSafeNavigation): String =
            navigation.requestedLog()

        private fun mailtoLaunchMessage(): String =
            "Page.navigation external scheme=mailto decision=launch"

        private fun telLaunchMessage(): String =
            "Page.navigation external scheme=tel decision=launch"

        private fun intentLaunchMessage(): String =
            "Page.navigation external scheme=intent decision=launch"

        private fun intentUnhandledMessage(e: Exception): String =
            "Page.navigation external scheme=intent decision=unhandled exception=" +
                (e::class.simpleName ?: "unknown")

        private fun intentNotAllowedMessage(): String =
            "Page.navigation blocked reason=intentNotAllowed scheme=intent"

        private fun unsupportedSchemeMessage(navigation: CustomerSafeNavigation): String =
            "Page.navigation blocked reason=unsupportedScheme scheme=${navigation.scheme}"

        /**
         * A null domain is logged as "unknown"; the two host messages below follow the same rule.
         */
        private fun denyListMessage(navigation: CustomerSafeNavigation, domain: String?): String =
            "Page.navigation blocked reason=denyList scheme=${navigation.scheme} domain=${domain ?: "unknown"}"

        private fun hostNotAllowedMessage(navigation: CustomerSafeNavigation, domain: String?): String =
            "Page.navigation blocked reason=hostNotAllowed scheme=${navigation.scheme} domain=${domain ?: "unknown"}"

        private fun hostAllowedMessage(navigation: CustomerSafeNavigation, domain: String?): String =
            "Page.navigation allowed scheme=${navigation.scheme} domain=${domain ?: "unknown"}"

        /**
         * Logs the evaluation handle, the integer the bridge passes back from JavaScript.
         */
        private fun evaluateFailedMessage(key: Int): String =
            "Page.evaluate failed handle=$key"
    }

    /**
     * Performs a request.
     * @param method HTTP verb.
     * @param url Request URL.
     * @param headers HTTP headers.
     * @return Response
     */
    suspend fun request(
        method: String,
        url: String,
        headers: Map<String, String>?,
    ): financial.atomic.muppet.http.Response {
        // Delegates to the four-argument overload with no body.
        return request(method, url, null, headers)
    }

    /**
     * Performs a request.
     * @param method HTTP verb.
     * @param url Request URL.
     * @param data Data to be transmitted with the request.
     * @return Response
     */
    suspend fun request(
        method: String,
        url: String,
        data: String?,
    ): financial.atomic.muppet.http.Response {
        // Delegates to the four-argument overload with no extra headers.
        return request(method, url, data, null)
    }

    /**
     * Performs a request.
     * @param method HTTP verb.
     * @param url Request URL.
     * @param data Data to be transmitted with the request.
     * @param headers HTTP headers.
     * @return Response
     */
    suspend fun request(
        method: String,
        url: String,
        data: JSONObject,
        headers: Map<String, String>?,
    ): financial.atomic.muppet.http.Response {
        // The JSONObject is serialized with `toString`, which gives compact JSON, and sent as the
        // body.
        return request(method, url, data.toString(), headers)
    }

    /**
     * Runs the call synchronously with `execute`, so it blocks the calling thread and must not run
     * on the main thread. The returned OkHttp Response holds an open body that the caller must
     * close.
     */
    internal fun _request(
        method: String,
        url: String,
        data: String?,
        headers: Map<String, String>?,
        followRedirects: Boolean = true,
    ): Response {
        // An empty method becomes GET and any method is upper-cased. Empty data becomes no body:
        // "post" with "" gives POST with a null body, which OkHttp rejects for methods that
        // require a body.
        val request = Request.Builder()
            .url(url)
            .method(
                method.ifEmpty { "GET" }.uppercase(),
                data?.ifEmpty { null }?.toRequestBody()
            )
            .apply {
                // Accept-Encoding is dropped in any letter case. When OkHttp adds that header
                // itself, it also decompresses gzip responses transparently.
                headers?.forEach {
                    if (!it.key.equals("Accept-Encoding", ignoreCase = true)) {
                        // `addHeader` appends, so the caller's map is the only source of these
                        // header values.
                        addHeader(it.key, it.value)
                    }
                }
            }.build()
        // A per-call derived client lets `followRedirects` vary without changing `_okclient`.
        return _okclient.newBuilder()
            .followRedirects(followRedirects)
            .build()
            .newCall(request)
            .execute()
    }

    /**
     * Take a screenshot
     * @param width Width of the requested screenshot.
     * @param height Height of the requested screenshot.
     * @param quality Quality of the image.
     */
    override suspend fun screenshot(width: Int, height: Int, quality: Double): String {
        return withContext(Dispatchers.Main) {
            // Width, height and quality are passed straight through, and the task produces the
            // resulting string.
            ScreenshotTask(this@Page, width, height, quality)
        }
    }

    /**
     * Sets whether third-party cookies are accepted.
     * @param enabled true to accept third-party cookies
     */
    suspend fun setAcceptThirdPartyCookies(enabled: Boolean): Page {
        return withContext(Dispatchers.Main) {
            // Returns the page the task hands back, which allows chaining.
            AcceptThirdPartyCookiesTask(this@Page, enabled)
        }
    }

    /**
     * Give the page the contents of the `content` to render.
     * @param content HTML markup to assign to the page.
     */
    suspend fun setContent(content: String) {
        // The markup's UTF-8 bytes are Base64-encoded with the URL-safe alphabet, which uses '-'
        // and '_' instead of '+' and '/'.
        val encoded = Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.URL_SAFE)
        withContext(Dispatchers.Main) {
            SetContentTask(this@Page, encoded)
        }
    }

    /**
     * Sets a cookie value for the URL.
     */
    suspend fun setCookie(url: String, value: String) {
        withContext(Dispatchers.Main) {
            // The value is a raw Set-Cookie string for the given URL.
            SetCookieTask(this@Page, url, value)
        }
    }

    /**
     * Adds or replaces the provided cookie.
     * @param cookie The cookie to set.
     */
    override suspend fun setCookie(cookie: Cookie) {
        // The cookie's domain without a port
        val domain = cookie.domain?.substringBeforeLast(':')
        val scheme = if (cookie.secure) "https" else "http"
        val url = "$scheme://${cookie.domain}${cookie.path ?: ""}"
        // Ktor renders the full Set-Cookie header, including attributes such as secure and path,
        // and `setCookie(url, value)` applies it.
        setCookie(url, renderSetCookieHeader(cookie.copy(domain = domain)))
    }

    /**
     * Enables or disables DOM storage.
     * @param enabled true to enable dom storage, false to disable dom storage
     */
    suspend fun setDomStorageEnabled(enabled: Boolean) {
        withContext(Dispatchers.Main) {
            // Like the other settings, DOM storage is changed on the main thread.
            DomStorageTask(this@Page, enabled)
        }
    }

    /**
     * Enables or disables JavaScript.
     * @param enabled true to enable JavaScript. false to disable JavaScript.
     */
    suspend fun setJavaScriptEnabled(enabled: Boolean) {
        withContext(Dispatchers.Main) {
            SetJavaScriptEnabledTask(this@Page, enabled)
        }
    }

    /**
     * Set the user agent of the page.
     * @param userAgent New user agent
     */
    override suspend fun setUserAgent(userAgent: String) {
        withContext(Dispatchers.Main) {
            // The new user agent is applied on the main thread.
            SetUserAgentTask(this@Page, userAgent)
        }
    }

    /**
     * Returns the current URL.
     */
    override suspend fun url(): String? {
        return withContext(Dispatchers.Main) {
            // Null when the WebView has no current URL.
            UrlTask(this@Page)
        }
    }

    /**
     * Retrieve the user agent of the page.
     */
    override suspend fun userAgent(): String {
        return withContext(Dispatchers.Main) {
            // Read on the main thread, like the other WebView settings.
            UserAgentTask(this@Page)
        }
    }

    /**
     * Returns the page's WebView.
     */
    override fun view(): WebView = _wv

    /**
     * Registers an event handler.
     * @param target The DOM object, including global objects `document` and `window`.
     * @param type The event type. For example `click`, `keypress` or `load`.
     * @param handler Function to execute when the event is triggered.
     */
    suspend fun addEventListener(target: String, type: String, handler: suspend (Emitter.Event<Any>) -> Unit) {
        // The Kotlin handler is registered before the JavaScript listener, so no forwarded event
        // arrives without one. `target` is inserted as a JavaScript expression and `type` inside
        // single quotes: "window", "load" gives `window.addEventListener('load', ...)`. `e.detail`
        // is forwarded as the event data.
        on(type, handler)
        evaluate(
            "$target.addEventListener('$type', (e) => ${_jsObjectName}.event(e.type, e.detail))"
        ).await()
    }

    /**
     * Returns true when this page handled or blocked the URI itself, and false only for an allowed
     * http(s) URL that the WebView should load.
     */
    internal fun shouldOverrideUrl(uri: Uri): Boolean {
        // The scheme is lowercased so that "HTTPS" and "https" take the same branch. A URI with no
        // scheme yields null and falls to the `else` branch.
        val scheme = uri.scheme?.lowercase()
        val requestedUrl = uri.toString()
        val destination = customerSafeNavigation(requestedUrl, scheme)
        val domain = destination.domain

        Log.d { requestedLogMessage(destination) }

        when (scheme) {
            "mailto" -> {
                Log.d { mailtoLaunchMessage() }
                try {
                    // A missing handler activity is only logged, and the URI still counts as
                    // handled.
                    _wv.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    Log.d { e.toString() }
                }
                return true
            }
            "tel" -> {
                Log.d { telLaunchMessage() }
                try {
                    // `ACTION_DIAL` opens the dialer with the number filled in; it does not place
                    // the call.
                    _wv.context.startActivity(Intent(Intent.ACTION_DIAL, uri))
                } catch (e: ActivityNotFoundException) {
                    Log.d { e.toString() }
                }
                return true
            }
            "intent" -> {
                val isAllowed = isIntentAllowed(uri)
                if (isAllowed) {
                    try {
                        // The URI is parsed again and limited to BROWSABLE. Clearing the component
                        // and selector means the intent resolves by its action, data and package,
                        // not an explicit class.
                        val intentNew = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            component = null
                            selector = null
                        }
                        _wv.context.startActivity(intentNew)
                        Log.d { intentLaunchMessage() }
                    } catch (e: Exception) {
                        // Any failure, whether parsing or launching, is logged and the navigation
                        // still counts as handled.
                        Log.d { intentUnhandledMessage(e) }
                    }
                } else {
                    Log.d { intentNotAllowedMessage() }
                    // Refused intents are reported asynchronously through `IntentNavigationTask`,
                    // so this method does not wait for that task.
                    _scope.launch {
                        IntentNavigationTask(this@Page, uri)
                    }
                }
                return true
            }
            "http", "https" -> {
                // The deny list is checked first, so a denied fragment blocks a host even when
                // `isHostAllowed` would accept it.
                if (isUrlDenied(uri)) {
                    Log.d { denyListMessage(destination, domain) }
                    _scope.launch { BlockedUrlTask(this@Page, uri) }
                    return true
                }
                // The full URL string, not just the host, goes to the inherited allow check.
                val isAllowed = isHostAllowed(uri.toString())
                if (isAllowed) {
                    Log.d { hostAllowedMessage(destination, domain) }
                    return false
                }
                Log.d { hostNotAllowedMessage(destination, domain) }
                // Both block paths report through a launched task and return true at once.
                _scope.launch { HostNotAllowedTask(this@Page, uri) }
                return true
            }
            else -> {
                // Every other scheme is refused, for example `about:blank`, `data:` or
                // `javascript:`.
                Log.d { unsupportedSchemeMessage(destination) }
                _scope.launch {
                    UnsupportedSchemeTask(this@Page, uri)
                }
                return true
            }
        }
    }

    private suspend fun setupJSObject() {
        // JavaScript bridge object exposed to the page
        exposeObject(
            _jsObjectName,
            object {
                @JavascriptInterface
                @Keep
                fun result(key: Int, result: String?) {
                    (_deferrables.remove(key) as CompletableDeferred<String?>?)?.complete(result)
                }

                @JavascriptInterface
                @Keep
                fun evaluateFailed(key: Int) {
                    Log.d { evaluateFailedMessage(key) }
                    // The failure task is launched on the main thread, so the bridge thread
                    // returns without waiting.
                    _scope.launch(Dispatchers.Main) {
                        EvaluateFailedTask(this@Page)
                    }
                }

                @JavascriptInterface
                @Keep
                fun event(type: String, data: String?): Job =
                    _scope.launch { EventTask(this@Page, type, data) }
            }
        )
        // Registered after the bridge exists, so `StartedListener` can rely on it once navigations
        // begin.
        on(financial.atomic.muppet.impl.Page.Event.started, StartedListener(this@Page))
    }

    internal fun mapErrorCodeToMessage(errorCode: Int?): String {
        // Turns a WebViewClient error code into a stable slug. An unmapped code gives
        // "unknown-error-<code>", and null gives "unknown-error-null".
        return when (errorCode) {
            // Connectivity
            WebViewClient.ERROR_HOST_LOOKUP -> "error-host-lookup"
            WebViewClient.ERROR_CONNECT -> "error-connect"
            WebViewClient.ERROR_IO -> "error-io"
            WebViewClient.ERROR_TIMEOUT -> "error-timeout"

            // Protocol / scheme
            WebViewClient.ERROR_UNSUPPORTED_SCHEME -> "error-unsupported-scheme"
            WebViewClient.ERROR_BAD_URL -> "error-bad-url"

            // Auth
            WebViewClient.ERROR_AUTHENTICATION -> "error-authentication"
            WebViewClient.ERROR_PROXY_AUTHENTICATION -> "error-proxy-authentication"
            WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME -> "error-unsupported-auth-scheme"

            // Security
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "error-failed-ssl-handshake"

            // Content / routing
            WebViewClient.ERROR_REDIRECT_LOOP -> "error-redirect-loop"
            WebViewClient.ERROR_FILE -> "error-file"
            WebViewClient.ERROR_FILE_NOT_FOUND -> "error-file-not-found"
            WebViewClient.ERROR_TOO_MANY_REQUESTS -> "error-too-many-requests"
            WebViewClient.ERROR_UNKNOWN -> "error-unknown"

            else -> "unknown-error-$errorCode"
        }
    }

    /**
     * Gives reason phrases only for the listed error statuses. Any other code, such as 200 or 418,
     * returns null.
     */
    internal fun httpStatusName(code: Int): String? =
        when (code) {
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            408 -> "Request Timeout"
            410 -> "Gone"
            429 -> "Too Many Requests"
            500 -> "Internal Server Error"
            502 -> "Bad Gateway"
            503 -> "Service Unavailable"
            504 -> "Gateway Timeout"
            else -> null
        }

    private fun setupWebViewClient() {
        // Replaces any previously set client. WebViewClientImpl receives this page.
        _wv.webViewClient = WebViewClientImpl(this)
    }

    private fun setupWebChromeClient() {
        // WebChromeClientImpl likewise receives this page.
        _wv.webChromeClient = WebChromeClientImpl(this)
    }

    /**
     * Replaces the list of packages that `intent:` URIs may open.
     * @param allowed Package names matched against the intent's `package`.
     */
    fun setIntentAllowList(allowed: List<String>) {
        // Copies the elements, so later changes to the caller's list do not affect the allow list.
        // An empty list refuses every intent.
        _intentAllowList.clear()
        _intentAllowList.addAll(allowed)
    }

    /**
     * Clears the intent allow list.
     */
    fun clearIntentAllowList() {
        // After clearing, every `intent:` URI is refused.
        _intentAllowList.clear()
    }

    /**
     * Replaces the list of denied host fragments.
     * @param denied Fragments matched against the host of http(s) URLs.
     */
    fun setUrlDenyList(denied: List<String>) {
        // Replaces the deny fragments the same way, copying the given elements.
        _urlDenyList.clear()
        _urlDenyList.addAll(denied)
    }

    /**
     * Clears the URL deny list.
     */
    fun clearUrlDenyList() {
        // After clearing, no http(s) host is denied by fragment, and only `isHostAllowed` decides.
        _urlDenyList.clear()
    }

}

/*
 * Base class for a page that wraps a platform view of type T and adds a host allow list, per-page
 * HTTP clients and failure reporting to an event emitter. Construction launches the subclass's
 * initialize on the main dispatcher and completes _initialized once it returns, so callers can
 * await readiness. Both HTTP clients share one cookie storage bound to this page, and request
 * picks between them by whether redirects should be followed. Transport errors and non-2xx
 * statuses become operationFailed events emitted asynchronously on the page's own scope, without
 * changing what request returns or throws.
 */
package financial.atomic.muppet.impl

import financial.atomic.muppet.Emitter
import financial.atomic.muppet.Log
import financial.atomic.muppet.PageCoroutineContext
import financial.atomic.muppet.page.CookieCharacters
import financial.atomic.muppet.page.PageCookieStorage
import financial.atomic.muppet.page.PageOptions
import financial.atomic.muppet.http.ContentTypeFallback
import financial.atomic.muppet.http.ForceHttps
import financial.atomic.muppet.http.HttpCookies
import financial.atomic.muppet.http.Response
import financial.atomic.muppet.http.request
import financial.atomic.muppet.internal.EnvironmentFlags
import io.ktor.client.HttpClient
import io.ktor.http.Cookie
import io.ktor.http.CookieEncoding
import io.ktor.http.Url
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

public abstract class Page<T>(public val browser: financial.atomic.muppet.inter.Browser<T>, public val _wv: T) :
    Emitter<Any>(),
    financial.atomic.muppet.inter.Page<T> {
    public var _parent: financial.atomic.muppet.inter.Page<T>? = null
    public var _closed: Boolean = false
    /**
     * SupervisorJob keeps one failed child, such as an event emission, from cancelling the other
     * coroutines launched on this scope.
     */
    public val _scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + PageCoroutineContext.create())
    public val _hostAllowList: MutableList<String> = mutableListOf<String>()
    /**
     * Built from the same hashCode as handle, so the name and the handle carry the same number.
     */
    public val _jsObjectName: String = "MuppetPage_${this.hashCode()}"
    public val _deferrables: MutableMap<Int, CompletableDeferred<String>> = mutableMapOf()
    public val _initialized: CompletableDeferred<financial.atomic.muppet.inter.Page<T>> = CompletableDeferred()
    public val _client: HttpClient =
        HttpClient {
            // In debug builds, requests to localhost are exempt from ForceHttps; otherwise no host
            // is bypassed.
            install(ForceHttps) {
                bypass = when {
                    EnvironmentFlags.isDebug() -> setOf("localhost")
                    else -> emptySet()
                }
            }
            install(ContentTypeFallback)
            install(HttpCookies) {
                // Raw cookie values are unquoted or URI-encoded when they need it
                storage = PageCookieStorage(_page = this@Page) { cookie ->
                    var encoding = cookie.encoding
                    // Only RAW cookies are rewritten: a RAW value "abc" in double quotes becomes
                    // abc with DQUOTES, a quoted a"b becomes a"b with URI_ENCODING, and an
                    // unquoted value with any character CookieCharacters flags keeps its text but
                    // switches to URI_ENCODING.
                    val value =
                        when {
                            encoding != CookieEncoding.RAW -> cookie.value
                            // The outer quotes are dropped from the value and expressed through
                            // the encoding instead; any quote left inside selects URI_ENCODING
                            // rather than DQUOTES.
                            cookie.value.startsWith("\"") && cookie.value.endsWith("\"") -> {
                                val value = cookie.value.drop(1).dropLast(1)
                                encoding =
                                    when {
                                        value.contains("\"") -> CookieEncoding.URI_ENCODING
                                        else -> CookieEncoding.DQUOTES
                                    }
                                value
                            }

                            cookie.value.any { CookieCharacters.needsEncoding(it) } -> {
                                encoding = CookieEncoding.URI_ENCODING
                                cookie.value
                            }

                            else -> cookie.value
                        }

                    // Every other cookie field is kept; only value and encoding may change.
                    cookie.copy(
                        value = value,
                        encoding = encoding,
                    )
                }
            }
        }

    // Same client, but redirects are not followed
    public val _clientNR: HttpClient =
        _client.config {
            // config builds a new client from _client's configuration, so the plugins and cookie
            // storage carry over with only redirect following turned off.
            followRedirects = false
        }
    private val _mutex: Mutex = Mutex()
    public val options: PageOptions = PageOptions()

    /**
     * _initialized is completed only after initialize returns, so anything awaiting it waits for
     * the subclass's setup on the main dispatcher.
     */
    init {
        CoroutineScope(Dispatchers.Main + PageCoroutineContext.create()).launch {
            initialize()
            _initialized.complete(this@Page)
        }
    }

    /**
     * Returns as soon as _close is scheduled on the main dispatcher, so subclass teardown finishes
     * after close has returned.
     */
    public final override fun close(): Unit =
        run {
            _scope.launch(Dispatchers.Main) {
                _close()
            }
        }

    public open suspend fun _close() {
    }

    public abstract override suspend fun addUserScript(script: String): Unit

    public override fun clearHostAllowList(): Unit = _hostAllowList.clear()

    public abstract override suspend fun cookies(url: String): List<Cookie>

    public abstract override suspend fun setCookie(cookie: Cookie): Unit

    /**
     * Cookies are set one at a time in list order, each awaited before the next.
     */
    public override suspend fun setCookie(cookies: List<Cookie>) {
        cookies.forEach { setCookie(it) }
    }

    public abstract override suspend fun evaluate(js: String): Deferred<String>

    public abstract override fun evaluate(js: String, handler: (String) -> Unit): Unit

    public abstract override suspend fun goto_(
        url: String,
        headers: Map<String, String>,
        timeout: Long,
    ): Deferred<Boolean>

    public override fun parent(): financial.atomic.muppet.inter.Page<T>? = _parent

    public abstract override suspend fun progress(): Int

    /**
     * Decimal form of hashCode, so repeated calls on the same page return the same string.
     */
    public override fun handle(): String = this.hashCode().toString()

    public abstract override suspend fun hide(animate: Boolean): Unit

    public abstract suspend fun initialize()

    /**
     * An empty allow list permits every host; otherwise the parsed host must match at least one
     * entry.
     */
    public fun isHostAllowed(uri: String): Boolean =
        Url(uri).let { url ->
            when {
                _hostAllowList.size > 0 -> _hostAllowList.any { hostMatches(url.host, it) }
                else -> true
            }
        }

    /**
     * A plain entry matches the host itself or any subdomain, ignoring case: "example.com" accepts
     * "example.com" and "a.example.com" but not "badexample.com".
     */
    private fun hostMatches(host: String, allowed: String): Boolean =
        when {
            // Empty entries never match, so they can't open the list to every host.
            allowed.isEmpty() -> false
            // A leading dot matches subdomains only: ".example.com" accepts "api.example.com" but
            // not "example.com" itself.
            allowed.startsWith(".") -> host.endsWith(allowed, ignoreCase = true)
            else ->
                host.equals(allowed, ignoreCase = true) ||
                    host.endsWith(".$allowed", ignoreCase = true)
        }

    internal fun emitOperationFailure(failure: OperationFailure) {
        Log.d { "Page.operationFailed ${failure.toJson()}" }
        // Emitted on the page scope, so the caller doesn't wait for listeners before continuing.
        _scope.launch {
            emit(Event.operationFailed, failure.toJson())
        }
    }

    public override suspend fun request(
        method: String,
        url: String,
        data: String?,
        headers: Map<String, String>?,
        followRedirects: Boolean,
        stream: Flow<ByteArray>?,
    ): Response {
        // Logs and failure events carry only this host value, never the full URL or body; a null
        // host is logged as unknown.
        val safeHost = normalizedHostOrNull(url)
        Log.d {
            "Page.request started " +
                "method=${method.uppercase()} " +
                "domain=${safeHost ?: "unknown"} " +
                "followRedirects=$followRedirects"
        }

        val response =
            try {
                // With _clientNR, a 3xx comes back as the response itself instead of being
                // followed.
                request(
                    client = when {
                        followRedirects -> _client
                        else -> _clientNR
                    },
                    method = method,
                    url = url,
                    data = data,
                    customHeaders = headers,
                    followRedirects = followRedirects,
                    stream = stream,
                )
            } catch (cause: Exception) {
                // Cancellation passes straight through with no failure event, so cancelling a page
                // coroutine isn't reported as a transport error.
                if (cause is CancellationException) {
                    throw cause
                }
                // Only the exception's class name is reported; the exception itself is then
                // rethrown unchanged.
                emitOperationFailure(
                    OperationFailure(
                        operation = OperationFailure.Operation.request,
                        kind = OperationFailure.Kind.transport,
                        exceptionClass = cause::class.simpleName,
                        operationMethod = method,
                        safeHost = safeHost,
                    ),
                )
                throw cause
            }
        val statusCode = response.status
        // Any status outside 200..299 is reported but the response is still returned; for example,
        // a 404, or a 302 with followRedirects false, emits an httpStatus failure and the caller
        // still gets the response.
        if (statusCode !in 200..299) {
            emitOperationFailure(
                OperationFailure(
                    operation = OperationFailure.Operation.request,
                    kind = OperationFailure.Kind.httpStatus,
                    operationMethod = method,
                    httpStatusCode = statusCode,
                    safeHost = safeHost,
                ),
            )
        }

        Log.d {
            "Page.request finished " +
                "method=${method.uppercase()} " +
                "domain=${safeHost ?: "unknown"} " +
                "statusCode=${response.status}"
        }

        return response
    }

    /**
     * The previous entries are cleared first, so passing an empty list allows all hosts again.
     */
    public override fun setHostAllowList(allowed: List<String>): Unit =
        run {
            clearHostAllowList()
            _hostAllowList.addAll(allowed)
        }

    public abstract override suspend fun setUserAgent(userAgent: String): Unit

    public abstract override suspend fun show(animate: Boolean): Unit

    public abstract override suspend fun url(): String?

    public override fun view(): T = _wv

    public enum class Event {
        console,
        close,
        closed,
        dispatch,
        domcontentloaded,
        started,
        finished,
        load,
        locationchange,
        domchange,
        progress,
        popup,
        visible,
        hostblocked,
        error,
        operationFailed,
    }
}

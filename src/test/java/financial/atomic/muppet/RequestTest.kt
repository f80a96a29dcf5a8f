/*
 * Robolectric tests of Page.request, which sends HTTP outside the WebView but shares its
 * CookieManager store. A MockWebServer per test records what was sent. The tests check that stored
 * cookies go out and received ones are saved, how stored values are encoded, which failures emit
 * operationFailed, and that plain http is upgraded when the app is not debuggable.
 */
package financial.atomic.muppet

import android.webkit.CookieManager
import kotlinx.coroutines.flow.flowOf
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RequestTest {
    private val server = MockWebServer()
    /**
     * MockWebServer.url starts the server, so it already listens when each test begins.
     */
    private val url = server.url("/a").toString()

    @After
    fun stop() = server.shutdown()

    private fun newPage(debuggable: Boolean = true) = openBrowser(debuggable = debuggable).let { drive { it.newPage() } }

    @Test
    fun sendsRequestsWithThePagesCookies() {
        val page = newPage()
        CookieManager.getInstance().setCookie(url, "pre=1")
        server.enqueue(MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/").setBody("ok"))
        val got = drive { page.request("GET", url, mapOf("X-Trace" to "7")) }
        assertEquals(200 to "ok", got.status to got.body)
        val sent = server.takeRequest()
        assertEquals("pre=1" to "7", sent.getHeader("Cookie") to sent.getHeader("X-Trace"))
        // The response's Set-Cookie is saved after the cookie already stored.
        assertEquals("pre=1; sid=abc", CookieManager.getInstance().getCookie(url))

        server.enqueue(MockResponse().setBody("posted"))
        // A JSONObject body is sent as its text under a generic binary content type.
        assertEquals("posted", drive { page.request("POST", url, JSONObject().put("a", 1), null) }.body)
        val posted = server.takeRequest()
        assertEquals("""{"a":1}""" to "application/octet-stream", posted.body.readUtf8() to posted.getHeader("Content-Type"))
    }

    @Test
    fun encodesStoredCookieValuesThatRawCannotCarry() {
        val page = newPage()
        listOf("plain=1", "quoted=\"abc\"", "inner=\"a\"b\"", "comma=a,b").forEach { CookieManager.getInstance().setCookie(url, it) }
        server.enqueue(MockResponse())
        drive { page.request("GET", url, null, null) }
        // Plain surrounding quotes are removed, while an inner quote or a comma is
        // percent-encoded: "a"b" becomes a%22b and a,b becomes a%2Cb.
        assertEquals("plain=1; quoted=abc; inner=a%22b; comma=a%2Cb", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun reportsFailures() {
        val page = newPage()
        server.enqueue(MockResponse().setResponseCode(302).addHeader("Location", "/b"))
        server.enqueue(MockResponse().setResponseCode(404))
        val redirect = page.next("operationFailed")
        // With redirects off, the 302 comes back as the result but is still reported. The report
        // carries method, status and host only, with no path or port.
        assertEquals(302, drive { page.request("GET", url, null, null, followRedirects = false) }.status)
        assertEquals(
            """{"operation":"request","kind":"httpStatus","operationMethod":"GET","httpStatusCode":302,"safeHost":"localhost"}""",
            redirect.get(),
        )
        val missing = page.next("operationFailed")
        assertEquals(404, drive { page.request("PUT", url, null, null, stream = flowOf("x".toByteArray())) }.status)
        assertTrue((missing.get() as String).contains(""""httpStatusCode":404"""))
        // Takes the GET so that the next request taken is the PUT.
        server.takeRequest()
        assertEquals("x" to "application/octet-stream", server.takeRequest().let { it.body.readUtf8() to it.getHeader("Content-Type") })

        server.shutdown()
        val unreachable = page.next("operationFailed")
        // With the server down, the request throws, and the report gives kind transport plus the
        // exception's simple class name.
        val thrown = drive { runCatching { page.request("GET", url, null, null) }.exceptionOrNull() }
        assertTrue(thrown is java.io.IOException)
        assertEquals(
            """{"operation":"request","kind":"transport","exceptionClass":"${thrown!!::class.simpleName}","operationMethod":"GET","safeHost":"localhost"}""",
            unreachable.get(),
        )
    }

    @Test
    fun sendsPlainHttpAsHttpsWhenTheAppIsNotDebuggable() {
        val page = newPage(debuggable = false)
        // Port 0 picks a free port, and the raw socket shows the first byte the client sends.
        ServerSocket(0).use { socket ->
            val firstByte = start { socket.accept().use { it.getInputStream().read() } }
            val thrown = start { runCatching { page.request("GET", "http://localhost:${socket.localPort}/a", null, null) }.exceptionOrNull() }
            // A TLS handshake record (0x16) comes where a plain request line would.
            assertEquals(0x16, firstByte.get())
            // Closing the socket cuts the handshake short, so the request must fail.
            socket.close()
            assertTrue(thrown.get() is java.io.IOException)
        }
    }
}

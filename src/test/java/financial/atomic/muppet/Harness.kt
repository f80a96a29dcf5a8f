/*
 * Test helpers that run library calls on an IO coroutine while the test thread pumps the main
 * looper, and that fake the WebView pieces the library talks to.
 */
package financial.atomic.muppet

import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

// Robolectric's test thread is the main thread: the library's calls run on another thread while
// this one runs the main looper.
fun <T> start(block: suspend CoroutineScope.() -> T): Deferred<T> = CoroutineScope(Dispatchers.IO).async(block = block)

fun until(done: () -> Boolean) {
    // Ten seconds from now; check throws IllegalStateException "timed out" once it passes.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs pending main-looper tasks, where the library's main-thread work happens.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1)
    }
}

/**
 * getCompleted needs the opt-in that the suppression silences; it rethrows a failed deferred's
 * exception.
 */
@Suppress("OPT_IN_USAGE")
fun <T> Deferred<T>.get(): T = also { until { isCompleted } }.getCompleted()

fun <T> drive(block: suspend CoroutineScope.() -> T): T = start(block).get()

/**
 * Completes with the data of the first matching event; complete ignores later ones.
 */
fun Emitter<Any>.next(type: String): Deferred<Any?> = CompletableDeferred<Any?>().also { d -> on(type) { d.complete(it.data) } }

fun openBrowser(activity: android.app.Activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get(), debuggable: Boolean = true): Browser {
    // Set before Browser is built, since its init reads FLAG_DEBUGGABLE into EnvironmentFlags.
    activity.applicationInfo.flags = if (debuggable) ApplicationInfo.FLAG_DEBUGGABLE else 0
    return Browser(FrameLayout(activity).also { activity.setContentView(it) })
}

fun Page.web(): ShadowWebView = shadowOf(view())

/**
 * A main-frame GET request for feeding WebViewClientImpl directly.
 */
fun mainFrame(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

// Answers the last evaluated script through the bridge, as the page's script would.
fun Page.answer(value: String?, failed: Boolean = false) {
    // Takes the key from the script text: "...result(3, v..." gives 3.
    val key = Regex("result\\((\\d+)").find(web().lastEvaluatedJavascript)!!.groupValues[1].toInt()
    val bridge = web().getJavascriptInterface(_jsObjectName)
    // Same order as the script's catch block: evaluateFailed first, then result with the value.
    if (failed) bridge.javaClass.getMethod("evaluateFailed", Int::class.java).invoke(bridge, key)
    bridge.javaClass.getMethod("result", Int::class.java, String::class.java).invoke(bridge, key, value)
}

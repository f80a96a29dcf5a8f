/*
 * Sends a script to the page and returns a deferred that the bridge's result call completes under
 * the same key.
 */
package financial.atomic.muppet.internal

import financial.atomic.muppet.Page
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import org.json.JSONObject

/**
 * Shared by every page, so keys differ across pages; the first is 1.
 */
private val nextKey = AtomicInteger()

/**
 * Runs the script in the page; its value comes back through the bridge's `result` under a new key:
 * a string as it is, any other value as JSON, null or undefined as null. A throw is reported
 * through `evaluateFailed` and resolves null.
 */
internal suspend fun EvaluateTask(page: Page, js: String): Deferred<String> =
    run {
        val key = nextKey.incrementAndGet()
        val deferred = CompletableDeferred<String>()
        // Stored before the script runs so an immediate answer finds its deferred.
        page._deferrables[key] = deferred
        val bridge = page._jsObjectName
        // quote turns the script into a JS string literal for eval, and v == null also matches
        // undefined: eval("2+2") sends "4".
        page.view().evaluateJavascript(
            "(function() { try { var v = eval(${JSONObject.quote(js)}); " +
                "$bridge.result($key, v == null ? null : typeof v === 'string' ? v : JSON.stringify(v)); " +
                "} catch (e) { $bridge.evaluateFailed($key); $bridge.result($key, null); } })()",
            null,
        )
        deferred
    }

/*
 * Describes one failed request or script evaluation for the operationFailed report; toJson drops
 * the unset fields because JSONObject.put with a null value removes the key, so
 * OperationFailure(evaluate, script) gives only operation and kind.
 */
package financial.atomic.muppet.impl

import org.json.JSONObject

/**
 * A failed request or script, as the page reports it in `operationFailed`; it holds no full URL.
 */
internal class OperationFailure(
    val operation: Operation,
    val kind: Kind,
    val exceptionClass: String? = null,
    val operationMethod: String? = null,
    val httpStatusCode: Int? = null,
    val safeHost: String? = null,
) {
    enum class Operation { request, evaluate }

    enum class Kind { transport, httpStatus, script }

    /**
     * A JSON object of the fields that are set.
     */
    fun toJson(): String =
        JSONObject()
            .put("operation", operation.name)
            .put("kind", kind.name)
            .put("exceptionClass", exceptionClass)
            .put("operationMethod", operationMethod)
            .put("httpStatusCode", httpStatusCode)
            .put("safeHost", safeHost)
            .toString()
}

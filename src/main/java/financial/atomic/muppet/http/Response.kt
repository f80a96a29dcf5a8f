package financial.atomic.muppet.http

/**
 * The answer to a page's request.
 */
data class Response(val status: Int, val headers: Map<String, List<String>>, val body: String)

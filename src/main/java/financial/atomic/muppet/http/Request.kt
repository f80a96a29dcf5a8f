/*
 * Builds one ktor request from plain strings, sends it through the given client and reads the
 * whole answer into a Response.
 */
package financial.atomic.muppet.http

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.toMap
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.flow.Flow

/**
 * Sends a request through the client; an empty method is GET. The body is `stream` when given,
 * else `data`. Redirects are followed as the client is configured.
 */
internal suspend fun request(
    client: HttpClient,
    method: String,
    url: String,
    data: String?,
    customHeaders: Map<String, String>?,
    followRedirects: Boolean,
    stream: Flow<ByteArray>?,
): Response {
    val response = client.request(url) {
        // An empty method becomes GET, and "post" becomes POST.
        this.method = HttpMethod.parse(method.ifEmpty { "GET" }.uppercase())
        // header appends a value rather than replacing one.
        customHeaders?.forEach { header(it.key, it.value) }
        when {
            // A stream wins over data; its chunks are written to the channel as the flow emits
            // them, without gathering the body first.
            stream != null -> setBody(object : OutgoingContent.WriteChannelContent() {
                override suspend fun writeTo(channel: ByteWriteChannel) {
                    stream.collect { channel.writeFully(it) }
                }
            })
            data != null -> setBody(data)
        }
    }
    // The body is read fully as text, so a large or binary answer is held as one String.
    return Response(response.status.value, response.headers.toMap(), response.bodyAsText())
}

/*
 * Gives a request that has a body but no Content-Type header one; requests with EmptyContent, or
 * with a type already set, pass unchanged.
 */
package financial.atomic.muppet.http

import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Sends a request that has a body but no content type as `application/octet-stream`.
 */
val ContentTypeFallback = createClientPlugin("ContentTypeFallback") {
    onRequest { request, content ->
        if (content != EmptyContent && request.contentType() == null) {
            request.contentType(ContentType.Application.OctetStream)
        }
    }
}

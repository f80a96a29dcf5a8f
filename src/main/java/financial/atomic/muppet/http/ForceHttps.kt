/*
 * Rewrites only the protocol of plain http requests, keeping host, path and query, unless the host
 * is listed in bypass.
 */
package financial.atomic.muppet.http

import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.URLProtocol

/**
 * Bypass hosts are matched as whole host names, so "a.test" does not cover "b.a.test".
 */
class ForceHttpsConfig {
    /**
     * Hosts that plain HTTP may still reach.
     */
    var bypass: Set<String> = emptySet()
}

/**
 * Sends every `http` request as `https`, except to the hosts in `bypass`.
 */
val ForceHttps = createClientPlugin("ForceHttps", ::ForceHttpsConfig) {
    val bypass = pluginConfig.bypass
    onRequest { request, _ ->
        if (request.url.protocol == URLProtocol.HTTP && request.url.host !in bypass) {
            request.url.protocol = URLProtocol.HTTPS
        }
    }
}

package financial.atomic.muppet.impl

import java.net.URI

/**
 * The log-safe view of a navigation: its scheme and, for http(s), its host; never the full URL.
 */
internal class CustomerSafeNavigation(val scheme: String?, val domain: String?) {
    fun requestedLog(): String =
        "Page.navigation requested scheme=${scheme ?: "unknown"} domain=${domain ?: "unknown"}"
}

/**
 * The scheme is taken as given; the URL is parsed only for its host.
 */
internal fun customerSafeNavigation(requestedUrl: String, scheme: String?): CustomerSafeNavigation =
    CustomerSafeNavigation(
        scheme = scheme,
        domain = if (scheme == "http" || scheme == "https") normalizedHostOrNull(requestedUrl) else null,
    )

/**
 * The URL's host in lower case, or null when it has none or does not parse.
 */
internal fun normalizedHostOrNull(url: String): String? =
    runCatching { URI(url).host?.lowercase() }.getOrNull()

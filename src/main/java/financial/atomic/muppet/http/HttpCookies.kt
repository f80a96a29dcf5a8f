package financial.atomic.muppet.http

/**
 * Ktor's own cookies plugin.
 */
typealias HttpCookies = io.ktor.client.plugins.cookies.HttpCookies

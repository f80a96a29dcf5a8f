/*
 * Logs after the response arrives, so a call that throws logs nothing; the URL's path and query
 * never reach the log.
 */
package financial.atomic.muppet.internal

import financial.atomic.muppet.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request that goes out on the network, with its method, host and status only.
 */
internal class OkHttpNetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(request).also {
            Log.d { "Page.request network method=${request.method} domain=${request.url.host} statusCode=${it.code}" }
        }
    }
}

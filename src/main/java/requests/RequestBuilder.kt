/*
 * Wraps OkHttp's Request.Builder, with headers collected separately until build.
 */
package requests

import okhttp3.Headers
import okhttp3.Request
import okhttp3.RequestBody

/** Builds an HTTP request from a method, a body, a URL and headers. */
class RequestBuilder {
    @JvmField
    val headers = Headers.Builder()
    private val request = Request.Builder()

    fun method(method: String, body: RequestBody?) {
        request.method(method, body)
    }

    fun url(url: String) {
        request.url(url)
    }

    /**
     * Throws IllegalStateException if url was never set; headers.build() replaces any headers
     * already on request.
     */
    fun build(): Request = request.headers(headers.build()).build()
}

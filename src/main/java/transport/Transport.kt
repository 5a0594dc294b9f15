/*
 * Parses the protobuf media type and runs one blocking OkHttp call with a chosen EventListener.
 */
package transport

import okhttp3.EventListener
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HttpMediaType(@JvmField val type: MediaType) {
    companion object {
        /** The type of a protobuf body; a malformed type throws IllegalArgumentException. */
        @JvmStatic
        fun parseDefault() = HttpMediaType("application/x-protobuf".toMediaType())
    }
}

/** One call of [request] through [client], reported to [listener]. */
class HttpCall(private val client: OkHttpClient, private val request: Request) {
    @JvmField
    var listener = EventListener.NONE

    /**
     * newBuilder shares the client's connection pool but sets listener for this call only; execute
     * blocks and throws IOException when the call fails.
     */
    fun execute(): Response = client.newBuilder().eventListener(listener).build().newCall(request).execute()
}

/*
 * Wraps a byte array as an OkHttp request body; a null mediaType leaves the body with no content
 * type.
 */
package bodies

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import transport.HttpMediaType

/** A request body of the first [length] bytes of [bytes]. */
class ByteArrayBody(private val mediaType: HttpMediaType?, private val length: Int, private val bytes: ByteArray) : RequestBody() {
    override fun contentType(): MediaType? = mediaType?.type

    /**
     * contentLength and writeTo both use length, so the declared size equals the bytes sent.
     */
    override fun contentLength() = length.toLong()

    override fun writeTo(sink: BufferedSink) {
        sink.write(bytes, 0, length)
    }
}

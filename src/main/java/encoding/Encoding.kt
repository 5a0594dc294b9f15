/*
 * Turns any ProtoMessage into wire bytes in memory; nested messages in proto go through it.
 */
package encoding

import com.google.protobuf.CodedOutputStream
import java.io.ByteArrayOutputStream
import proto.ProtoMessage

object ProtoInternal {
    /** Guards the lazy creation of the messages' shared empty arrays. */
    @JvmField
    val initLock = Any()
}

object ProtoWriter {
    /** The message in the protobuf wire format. */
    @JvmStatic
    fun toByteArray(message: ProtoMessage): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = CodedOutputStream.newInstance(bytes)
        message.writeTo(out)
        // CodedOutputStream buffers, so without flush the returned array could miss its last
        // bytes.
        out.flush()
        return bytes.toByteArray()
    }
}

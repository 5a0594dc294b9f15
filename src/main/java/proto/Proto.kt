/*
 * Protobuf messages for the config exchange, each writing its own fields through the helpers
 * below, which omit empty text and nest messages as length-delimited bytes from ProtoWriter.
 * Reading goes through mergeFrom, which walks tags and passes each field number to read;
 * FlagValue, ConfigFlag and ConfigResponse parse, starting from ConfigResponse.parseFrom, while
 * the others only write.
 */
package proto

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import encoding.ProtoWriter

/** A message of the config protocol. Each writeTo and parseFrom below holds its field numbers. */
interface ProtoMessage {
    fun writeTo(out: CodedOutputStream)

    /** Reads the value of [field]; false for a field this message doesn't know. */
    fun read(field: Int, input: CodedInputStream) = false
}

private fun CodedOutputStream.text(field: Int, value: String?) {
    // A null or empty string writes nothing, so a reader keeps its default and cannot tell the two
    // apart.
    if (!value.isNullOrEmpty()) writeString(field, value)
}

private fun CodedOutputStream.messages(field: Int, values: Array<out ProtoMessage>?) {
    // Each message is encoded into its own array, then written with its length; n messages write
    // the field n times, and a null array writes nothing.
    values?.forEach { writeByteArray(field, ProtoWriter.toByteArray(it)) }
}

/** Reads [bytes] field by field into this message; fields it doesn't read are skipped. */
private fun <T : ProtoMessage> T.mergeFrom(bytes: ByteArray): T {
    val input = CodedInputStream.newInstance(bytes)
    while (true) {
        // readTag gives 0 at end of input; the low three bits hold the wire type, so tag 26 is
        // field 3 with wire type 2.
        val tag = input.readTag()
        if (tag == 0) return this
        // When read returns true it must have consumed the value, since only false leads to
        // skipField.
        if (!read(tag ushr 3, input)) input.skipField(tag)
    }
}

class ClientFeature : ProtoMessage {
    @JvmField
    var key = ""

    @JvmField
    var value = ""

    override fun writeTo(out: CodedOutputStream) {
        out.text(1, key)
        out.text(2, value)
    }

    companion object {
        @JvmField
        var emptyArray: Array<ClientFeature>? = null
    }
}

class TimingEntry : ProtoMessage {
    @JvmField
    var key = ""

    @JvmField
    var value = 0L

    override fun writeTo(out: CodedOutputStream) {
        out.text(1, key)
        // writeInt64 writes field 2 even when the value is 0, unlike the text fields, and a
        // negative value takes ten varint bytes.
        out.writeInt64(2, value)
    }

    companion object {
        @JvmField
        var emptyArray: Array<TimingEntry>? = null
    }
}

class AppRequest : ProtoMessage {
    @JvmField var identifier = ""
    @JvmField var userId = ""
    @JvmField var clientFeatures: Array<ClientFeature>? = null
    @JvmField var sdkVersion = ""
    @JvmField var platform = ""
    @JvmField var versionName: String? = ""
    @JvmField var versionCode = ""
    @JvmField var language = ""
    @JvmField var deviceId = ""
    @JvmField var timings: Array<TimingEntry>? = null
    @JvmField var osApiLevel = ""
    @JvmField var osVersion: String? = ""
    @JvmField var cachedSize = -1

    /**
     * Fields go out in number order; identifier demo with everything else empty encodes as 0A 04
     * 64 65 6D 6F.
     */
    override fun writeTo(out: CodedOutputStream) {
        out.text(1, identifier)
        out.text(2, userId)
        out.messages(3, clientFeatures)
        out.text(4, sdkVersion)
        out.text(5, platform)
        out.text(6, versionName)
        out.text(7, versionCode)
        out.text(8, language)
        out.text(9, deviceId)
        out.messages(10, timings)
        out.text(11, osApiLevel)
        out.text(12, osVersion)
    }
}

class FlagValue : ProtoMessage {
    @JvmField var testId = ""
    @JvmField var isNull = false
    @JvmField var value = ""

    override fun writeTo(out: CodedOutputStream) {
        out.text(1, testId)
        if (isNull) out.writeBool(2, true)
        out.text(3, value)
    }

    /**
     * Bytes 0A 02 74 37 1A 04 64 61 72 6B set testId to t7 and value to dark, leaving isNull
     * false; a field seen twice keeps its last value.
     */
    override fun read(field: Int, input: CodedInputStream): Boolean {
        when (field) {
            1 -> testId = input.readString()
            2 -> isNull = input.readBool()
            3 -> value = input.readString()
            else -> return false
        }
        return true
    }
}

class ConfigFlag : ProtoMessage {
    @JvmField var name = ""
    @JvmField var values = arrayOf<FlagValue>()

    override fun writeTo(out: CodedOutputStream) {
        out.text(1, name)
        out.messages(2, values)
    }

    override fun read(field: Int, input: CodedInputStream): Boolean {
        when (field) {
            1 -> name = input.readString()
            // Each field-2 occurrence parses one FlagValue from its own bytes and appends it,
            // making a new array each time, so order follows the input.
            2 -> values += FlagValue().mergeFrom(input.readByteArray())
            else -> return false
        }
        return true
    }
}

class ConfigResponse : ProtoMessage {
    @JvmField var experiments = ""
    @JvmField var id = ""
    @JvmField var flags = arrayOf<ConfigFlag>()

    override fun writeTo(out: CodedOutputStream) {
        out.text(1, experiments)
        out.text(2, id)
        out.messages(3, flags)
    }

    override fun read(field: Int, input: CodedInputStream): Boolean {
        when (field) {
            1 -> experiments = input.readString()
            2 -> id = input.readString()
            3 -> flags += ConfigFlag().mergeFrom(input.readByteArray())
            else -> return false
        }
        return true
    }

    companion object {
        @JvmStatic
        fun parseFrom(bytes: ByteArray) = ConfigResponse().mergeFrom(bytes)
    }
}

package proto

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import encoding.ProtoWriter

/** A message of the config protocol. Each writeTo and parseFrom below holds its field numbers. */
interface ProtoMessage {
    fun writeTo(out: CodedOutputStream)
}

private fun CodedOutputStream.text(field: Int, value: String?) {
    if (!value.isNullOrEmpty()) writeString(field, value)
}

private fun CodedOutputStream.messages(field: Int, values: Array<out ProtoMessage>?) {
    values?.forEach { writeByteArray(field, ProtoWriter.toByteArray(it)) }
}

/** Reads [bytes] field by field; [read] gets each field number and reads its value. */
private inline fun parse(bytes: ByteArray, read: (Int, CodedInputStream) -> Boolean) {
    val input = CodedInputStream.newInstance(bytes)
    while (true) {
        val tag = input.readTag()
        if (tag == 0) return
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
}

class ConfigFlag : ProtoMessage {
    @JvmField var name = ""
    @JvmField var values = arrayOf<FlagValue>()

    override fun writeTo(out: CodedOutputStream) {
        out.text(1, name)
        out.messages(2, values)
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

    companion object {
        @JvmStatic
        fun parseFrom(bytes: ByteArray): ConfigResponse {
            val response = ConfigResponse()
            parse(bytes) { field, input ->
                when (field) {
                    1 -> response.experiments = input.readString()
                    2 -> response.id = input.readString()
                    3 -> response.flags += parseFlag(input.readByteArray())
                    else -> return@parse false
                }
                true
            }
            return response
        }

        private fun parseFlag(bytes: ByteArray): ConfigFlag {
            val flag = ConfigFlag()
            parse(bytes) { field, input ->
                when (field) {
                    1 -> flag.name = input.readString()
                    2 -> flag.values += parseValue(input.readByteArray())
                    else -> return@parse false
                }
                true
            }
            return flag
        }

        private fun parseValue(bytes: ByteArray): FlagValue {
            val value = FlagValue()
            parse(bytes) { field, input ->
                when (field) {
                    1 -> value.testId = input.readString()
                    2 -> value.isNull = input.readBool()
                    3 -> value.value = input.readString()
                    else -> return@parse false
                }
                true
            }
            return value
        }
    }
}

package base

import okhttp3.Headers

/** The headers of a request being built. */
class HeaderList {
    @JvmField
    val builder = Headers.Builder()

    fun set(name: String, value: String) {
        builder.set(name, value)
    }
}

/*
 * Holds the OkHttpClient along with a mutable etag and an AtomicBoolean, with no logic of its own.
 */
package network

import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient

/** The HTTP client of the config fetch and the ETag of its last answer. */
class NetworkClient(@JvmField val httpClient: OkHttpClient) {
    @JvmField
    val etagLoaded = AtomicBoolean()

    @JvmField
    var etag: String? = null
}

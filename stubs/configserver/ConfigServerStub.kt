// Stand-in for the remote config server, on this machine: serves each client id the flags it was loaded with.
package configserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import encoding.ProtoWriter
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import proto.ConfigResponse

/**
 * Answers a POST to /v1/app?client_id=ID with ID's config in the protobuf wire format and an ETag
 * of that content, 304 when If-None-Match names the current ETag, and 404 for an unknown client id.
 */
class ConfigServerStub : Closeable {
    private val configs = ConcurrentHashMap<String, ConfigResponse>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/v1/app", ::answer)
        server.start()
    }

    fun load(clientId: String, config: ConfigResponse) {
        configs[clientId] = config
    }

    /** A client whose every request goes to this server, whatever host its URL names. */
    fun client(): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.address.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()

    private fun answer(exchange: HttpExchange) = exchange.use {
        val clientId = it.requestURI.query?.substringAfter("client_id=")
        val config = configs[clientId]
        if (it.requestMethod != "POST" || config == null) {
            it.sendResponseHeaders(404, -1)
            return
        }
        val body = ProtoWriter.toByteArray(config)
        val etag = "\"" + Integer.toHexString(body.contentHashCode()) + "\""
        it.responseHeaders.set("ETag", etag)
        if (it.requestHeaders.getFirst("If-None-Match") == etag) {
            it.sendResponseHeaders(304, -1)
        } else {
            it.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            it.responseBody.write(body)
        }
    }

    override fun close() = server.stop(0)
}

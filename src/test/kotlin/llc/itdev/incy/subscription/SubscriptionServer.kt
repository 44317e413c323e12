/*
 * Runs a JDK HttpServer on a free loopback port that answers /sub from mutable fields, and records
 * each request's User-Agent, x-hwid and a hit count. Tests set status, body and headers before
 * each fetch. The handler reads them on the server's own thread, which is why they are volatile.
 */
package llc.itdev.incy.subscription

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

/** A subscription server on 127.0.0.1 for the tests: what /sub answers can be changed between calls. */
class SubscriptionServer : AutoCloseable {
    @Volatile var status = 200
    @Volatile var body = ""
    @Volatile var headers: Map<String, String> = emptyMap()
    @Volatile var lastUserAgent: String? = null
    @Volatile var lastHwid: String? = null
    /**
     * Counts every request to /sub, whatever status is sent back, and is never reset.
     */
    val hits = AtomicInteger()

    /**
     * Port 0 lets the system choose a free port, which port then reports. A backlog of 0 means the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/sub") { exchange ->
            hits.incrementAndGet()
            lastUserAgent = exchange.requestHeaders.getFirst("User-Agent")
            lastHwid = exchange.requestHeaders.getFirst("x-hwid")
            headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked response of
            // unknown length.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        start()
    }

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/sub"

    override fun close() = server.stop(0)

    companion object {
        // The fragment Server%20$n decodes to the server name "Server n" that the tests assert.
        fun link(n: Int) = "vless://1111111$n-2222-3333-4444-555555555555@s$n.test:443?type=tcp&security=tls&sni=s$n.test#Server%20$n"
        fun list(vararg n: Int) = n.joinToString("\n") { link(it) }
        fun b64(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray())
    }
}

package llc.itdev.incy.latency

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import llc.itdev.incy.domain.model.VLESSConfig

class LatencyTesterTest {
    // isLocalAddress answers -1 for the plain loopback spellings; the IPv4-mapped form is the same
    // 127.0.0.1 and is measured like a remote server.
    private val loopback = "::ffff:127.0.0.1"
    private val lo = InetAddress.getByName("127.0.0.1")

    private fun delay(host: String, port: Int, mode: String) =
        LatencyTester.measureDelay(host, port, null, null, 1000, null, mode, null, "")

    // A stored server probed through the xray stand-in with its own config; the stand-in fails a
    // request when it cannot reach the server.
    private fun probe(address: String, port: Int, mode: String, url: String) =
        LatencyTester.measureDelay(emptyMap(), VLESSConfig(name = "s", address = address, port = port, uuid = "u"), mode, 1000, url)

    @Test
    fun `tcp and proxy modes give a delay for a listening server and a failure otherwise`() {
        val http = HttpServer.create(InetSocketAddress(lo, 0), 0).apply {
            createContext("/ok") { it.sendResponseHeaders(204, -1); it.close() }
            createContext("/fail") { it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        val closed = ServerSocket(0, 1, lo).use { it.localPort }
        try {
            ServerSocket(0, 50, lo).use { listener ->
                assertEquals(-1, delay("127.0.0.1", listener.localPort, "tcp"))
                assertNotNull(delay(loopback, listener.localPort, "tcp"))
                assertNull(delay(loopback, closed, "tcp"))
                assertNull(delay("no-such-host.invalid", 443, "tcp"))
                // Without a proxy test config the TLS ping fails on a plain listener and falls
                // through to the TCP ping.
                assertNotNull(delay(loopback, listener.localPort, "proxy_get"))
                val base = "http://127.0.0.1:${http.address.port}"
                assertNotNull(probe(loopback, listener.localPort, "proxy_get", "$base/ok"))
                assertNotNull(probe(loopback, listener.localPort, "proxy_head", "$base/ok"))
                assertNull(probe(loopback, listener.localPort, "proxy_get", "$base/fail"))
                assertNull(probe(loopback, closed, "proxy_get", "$base/ok"))
                assertNull(probe("no-such-host.invalid", 443, "proxy_get", "$base/ok"))
            }
        } finally {
            http.stop(0)
        }
    }
}

package llc.itdev.incy.latency

import java.io.File
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.math.roundToInt
import llc.itdev.incy.domain.model.ConnectionOptions
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.PlatformInfo
import llc.itdev.incy.service.ConfigBuilder

/**
 * Measures server latency via TCP, TLS, ICMP or a ping through a local xray proxy.
 */
object LatencyTester {

    private val PROTOCOLS = setOf("vless", "vmess", "trojan", "shadowsocks", "ss")

    private class TrustAllManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /** Returns connect time in ms, or null on error or when it takes 11 s or more. */
    private fun tcpPing(host: String, port: Int, timeoutMs: Int): Int? {
        return try {
            val addr = InetSocketAddress(InetAddress.getByName(host), port)
            val start = System.nanoTime()
            Socket().use { it.connect(addr, timeoutMs) }
            val ms = ((System.nanoTime() - start) / 1_000_000L).toInt()
            // Times of 11 s or more are treated as failures, matching the limit in the other
            // pings.
            ms.takeIf { it < 11_000 }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Resolve all unique hostnames to IP addresses in one call.
     * Hosts that fail to resolve are left out.
     */
    fun resolveAddresses(hosts: List<String>): Map<String, String> =
        hosts.toSet().mapNotNull { host ->
            try {
                InetAddress.getByName(host).hostAddress?.let { host to it }
            } catch (_: Exception) {
                null
            }
        }.toMap()

    private fun tlsPing(host: String, port: Int, sni: String, method: String, timeoutMs: Int): Int? {
        return try {
            val localIP = findLocalAddress()
            val dest = InetSocketAddress(InetAddress.getByName(host), port)
            val start = System.nanoTime()
            Socket().use { raw ->
                if (localIP != null) raw.bind(InetSocketAddress(localIP, 0))
                raw.connect(dest, timeoutMs)
                raw.soTimeout = timeoutMs

                val sslCtx = SSLContext.getInstance("TLS")
                // The trust manager accepts any certificate chain, so the measured time covers the
                // handshake regardless of the server's certificate.
                sslCtx.init(null, arrayOf(TrustAllManager()), null)
                // The TLS socket wraps the already connected raw socket; autoClose true means
                // closing conn also closes raw.
                val conn = sslCtx.socketFactory.createSocket(raw, sni, port, true) as SSLSocket
                conn.soTimeout = timeoutMs
                // The timer started before connect, so the result includes TCP connect, TLS
                // handshake and the first response byte.
                conn.startHandshake()

                val writer = conn.getOutputStream().bufferedWriter()
                writer.write("$method / HTTP/1.1\r\nHost: $sni\r\nConnection: close\r\n\r\n")
                writer.flush()
                // Reading one byte is enough to time the first response; the body is not read.
                conn.inputStream.read()
                conn.close()
            }
            val ms = ((System.nanoTime() - start) / 1_000_000L).toInt()
            ms.takeIf { it < 11_000 }
        } catch (_: Exception) {
            null
        }
    }

    private fun xrayPing(config: String, timeoutSec: Int, url: String, method: String): Int? {
        // Look for the bundled xray in our bin dir, then in bin/ under the working directory.
        val exeName = if (PlatformInfo.isWindows()) "xray.exe" else "xray"
        val bundled = listOf(
            File(AppPaths.binDir, exeName),
            File(System.getProperty("user.dir"), "bin/$exeName"),
        )
        val xrayPath = bundled.firstOrNull { it.exists() && it.canExecute() }
            ?: return null // not installed — skip proxy ping

        // Binding port 0 lets the system choose a free port; the socket is closed right away so
        // xray can bind the same number.
        val port = try { ServerSocket(0).use { it.localPort } } catch (_: Exception) { return null }

        val patched = try {
            val json = org.json.JSONObject(config)
            val inbounds = json.optJSONArray("inbounds")
            if (inbounds != null) {
                for (i in 0 until inbounds.length()) {
                    val inb = inbounds.getJSONObject(i)
                    val proto = inb.optString("protocol", "")
                    if (proto == "socks" || proto == "mixed") {
                        inb.put("port", port)
                        inb.put("listen", "127.0.0.1")
                        break
                    }
                }
            }
            // On any JSON error the config is passed to xray unchanged, in which case the inbound
            // port may not match and the readiness wait times out.
            json.toString()
        } catch (_: Exception) { config }

        val tmpFile = File.createTempFile("xray_ping_", ".json")
        var process: Process? = null
        return try {
            tmpFile.writeText(patched)
            // Point xray at the directory holding the geo asset files.
            process = ProcessBuilder(xrayPath.absolutePath, "run", "-config", tmpFile.absolutePath)
                .redirectErrorStream(true)
                .apply { environment()["XRAY_LOCATION_ASSET"] = AppPaths.geoAssetsPath }
                .start()

            val isBurst = config.contains("burstObservatory") || config.contains("\"observatory\"")
            // Configs with an observatory get 15 s instead of 5 s to start listening.
            val readyTimeout = if (isBurst) 15_000L else 5_000L

            val ready = waitForPort(port, readyTimeout)
            if (!ready) return null

            val start = System.currentTimeMillis()
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))
            val conn = URL(url).openConnection(proxy) as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = timeoutSec * 1000
            conn.readTimeout = timeoutSec * 1000
            // Redirects are not followed, so a 3xx answer counts as success and the timing covers
            // a single request.
            conn.instanceFollowRedirects = false
            try {
                conn.connect()
                val code = conn.responseCode
                val ms = (System.currentTimeMillis() - start).toInt()
                // The timer starts after xray is ready, so startup time is excluded from the
                // measurement.
                ms.takeIf { code in 200..399 && it < 11_000 }
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path, including the early return when the port never opens, so neither
            // the process nor the temp file outlives the call.
            process?.destroyForcibly()
            tmpFile.delete()
        }
    }

    /** Waits until the local port accepts connections; false when the timeout runs out. */
    private fun waitForPort(port: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Each attempt may take up to 500 ms plus a 200 ms pause, so the loop can run slightly
        // past the deadline.
        while (System.currentTimeMillis() < deadline) {
            try {
                Socket().use { s ->
                    s.soTimeout = 500
                    s.connect(InetSocketAddress("127.0.0.1", port), 500)
                    return true
                }
            } catch (_: Exception) {
                Thread.sleep(200)
            }
        }
        return false
    }

    fun isLocalAddress(host: String): Boolean {
        val h = host.trim().lowercase()
        // An empty or blank host counts as local, so it yields -1 rather than an attempt to
        // connect.
        return h in setOf("0.0.0.0", "127.0.0.1", "localhost", "[::]", "[::1]", "::", "::1") || h.isEmpty()
    }

    /**
     * Measures the delay to a server with the given mode.
     * Returns -1 for a local address and null when the server can't be reached.
     *
     * @param mode "tcp" | "icmp" | "incy" | "proxy_head" | "proxy_get" — pinger protocol
     * @param timeoutMs ping timeout in milliseconds
     * @param xrayProxyTestJson xray config for engine ping (null = no proxy ping)
     * @param pingUrl URL for engine ping
     */
    fun measureDelay(
        host: String,
        port: Int,
        sni: String?,
        config: String?,
        timeoutMs: Int,
        fallbackHost: String? = null,
        mode: String,
        xrayProxyTestJson: String?,
        pingUrl: String,
    ): Int? {
        // Observatory configs use several outbounds: in icmp/tcp mode take the fastest one.
        if (config != null && (config.contains("burstObservatory") || config.contains("\"observatory\"")) && (mode == "icmp" || mode == "tcp")) {
            val outbounds = parseAllOutbounds(config)
            if (outbounds.size > 1) {
                // Integer division drops the fraction, so 2500 ms becomes 2 s for the ICMP ping.
                val timeoutSec = timeoutMs / 1000
                var bestMs: Int? = null
                for ((hostIP, outboundPort, _) in outbounds) {
                    if (isLocalAddress(hostIP)) continue
                    val ms = if (mode == "icmp") icmpPing(hostIP, timeoutSec) else tcpPing(hostIP, outboundPort, timeoutMs)
                    // Zero and negative times are skipped, so only positive measurements compete;
                    // the result stays null when every outbound fails or is local.
                    if (ms != null && ms > 0 && (bestMs == null || ms < bestMs)) bestMs = ms
                }
                // Returns here even when all outbounds fail, without falling back to the
                // single-outbound path below.
                return bestMs
            }
        }

        // Take the address, port and SNI from the config's outbounds when present;
        // otherwise fall back to the node's own values.
        val firstOutbound = parseFirstOutbound(config)
        // The config's outbound outranks both fallbackHost and host; fallbackHost is used only
        // when no supported outbound can be parsed.
        val actualIP = firstOutbound?.first ?: fallbackHost ?: host
        val actualPort = firstOutbound?.second ?: port
        // The SNI falls back to the node's host name, not to fallbackHost, so a resolved IP in
        // fallbackHost does not become the TLS server name.
        val actualSni = firstOutbound?.third ?: sni ?: host
        if (isLocalAddress(actualIP)) return -1
        val timeoutSec = timeoutMs / 1000

        // proxy_head/proxy_get use the xray ping when a proxy test config is given,
        // otherwise a TLS ping; a failed TLS ping falls through to the TCP ping.
        when (mode) {
            "proxy_head" -> {
                if (xrayProxyTestJson != null)
                    return xrayPing(xrayProxyTestJson, timeoutSec, pingUrl, "HEAD")
                // A null TLS result leaves the when block and reaches the TCP ping at the end.
                tlsPing(actualIP, actualPort, actualSni, "HEAD", timeoutMs)?.let { return it }
            }
            "proxy_get" -> {
                if (xrayProxyTestJson != null)
                    return xrayPing(xrayProxyTestJson, timeoutSec, pingUrl, "GET")
                tlsPing(actualIP, actualPort, actualSni, "GET", timeoutMs)?.let { return it }
            }
            "icmp" -> return icmpPing(actualIP, timeoutSec)
            "incy" -> {
                // Through xray if a proxy test config is given, else a direct TLS ping.
                val ms = if (xrayProxyTestJson != null)
                    xrayPing(xrayProxyTestJson, timeoutSec, pingUrl, "GET")
                else
                    tlsPing(actualIP, actualPort, actualSni, "GET", timeoutMs)
                // Report the measured time divided by 3.3, at least 1 ms; TCP ping if it failed.
                if (ms != null && ms > 0) return (ms / 3.3).roundToInt().coerceAtLeast(1)
                return tcpPing(actualIP, actualPort, timeoutMs)
            }
        }

        // "tcp" and every fallthrough.
        return tcpPing(actualIP, actualPort, timeoutMs)
    }

    /**
     * Measures one stored server with the probe settings: [mode] is the probe mode, [pingUrl] the
     * URL proxy probes request, and the server's resolved IP from [addresses] is used when known.
     * The proxy modes request [pingUrl] through xray run with the server's own config; when that
     * config cannot be built, they probe the server with a TLS request.
     */
    fun measureDelay(
        addresses: Map<String, String>,
        config: VLESSConfig,
        mode: String,
        timeoutMs: Int,
        pingUrl: String,
    ): Int? {
        val proxyTest = if (mode in setOf("proxy_head", "proxy_get", "incy")) proxyTestConfig(config) else null
        return measureDelay(
            host = config.address,
            port = config.port,
            sni = config.sni,
            config = proxyTest,
            timeoutMs = timeoutMs,
            fallbackHost = addresses[config.address],
            mode = mode,
            xrayProxyTestJson = proxyTest,
            pingUrl = pingUrl,
        )
    }

    /**
     * The server's xray config with its local socks inbound only: the stats API's fixed port would
     * clash between probes running side by side and with a running connection.
     */
    private fun proxyTestConfig(config: VLESSConfig): String? = try {
        val json = org.json.JSONObject(ConfigBuilder.buildConfig(config, null, ConnectionOptions()))
        val inbounds = json.optJSONArray("inbounds") ?: org.json.JSONArray()
        val socks = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
            .filter { it.optString("protocol", "") == "socks" || it.optString("protocol", "") == "mixed" }
        json.put("inbounds", org.json.JSONArray(socks)).toString()
    } catch (_: Exception) {
        null
    }

    private fun endpointOf(settings: org.json.JSONObject): Pair<String, Int>? {
        var endpoint = settings.optJSONArray("vnext")
            ?.takeIf { it.length() > 0 }?.getJSONObject(0)
            ?.let { Pair(it.optString("address", null), it.optInt("port", 0).takeIf { p -> p > 0 }) }
        if (endpoint == null) {
            endpoint = Pair(settings.optString("address", null), settings.optInt("port", 0).takeIf { it > 0 })
        }
        // servers is consulted only when vnext and the top-level fields left the address or port
        // unset, and then its first entry replaces both.
        val serversAddress = settings.optJSONArray("servers")
            ?.takeIf { endpoint!!.first == null || endpoint!!.second == null }
            ?.takeIf { it.length() > 0 }?.getJSONObject(0)
        if (serversAddress != null) {
            endpoint = Pair(serversAddress.optString("address", null), serversAddress.optInt("port", 0).takeIf { it > 0 })
        }
        val a = endpoint ?: return null
        // Both host and port must be present; a partial endpoint means the outbound is skipped.
        if (a.first == null || a.second == null) return null
        return Pair(a.first!!, a.second!!)
    }

    /** (host, port, SNI) of the first supported outbound using TLS or Reality, else of the first supported outbound. */
    private fun parseFirstOutbound(config: String?): Triple<String, Int, String>? {
        if (config == null) return null
        return try {
            val json = org.json.JSONObject(config)
            val outbounds = json.optJSONArray("outbounds") ?: return null
            var firstTls: Triple<String, Int, String>? = null
            var firstAny: Triple<String, Int, String>? = null
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.getJSONObject(i)
                if (ob.optString("protocol", "").lowercase() !in PROTOCOLS) continue
                val settings = ob.optJSONObject("settings") ?: continue
                val ep = endpointOf(settings) ?: continue
                val ss = ob.optJSONObject("streamSettings")
                val tlsSettings = ss?.optJSONObject("tlsSettings") ?: ss?.optJSONObject("realitySettings")
                // serverName defaults to the endpoint address when the TLS or Reality block lacks
                // it.
                val sni = tlsSettings?.optString("serverName", ep.first) ?: ep.first
                val entry = Triple(ep.first, ep.second, sni)
                if (firstAny == null) firstAny = entry
                // The first outbound whose security is tls or reality wins and stops the scan;
                // without one, the first supported outbound is returned.
                if (ss?.optString("security", "")?.lowercase().let { it == "tls" || it == "reality" }) {
                    firstTls = entry; break
                }
            }
            firstTls ?: firstAny
        } catch (_: Exception) { null }
    }

    /** (host, port, SNI) of every supported outbound. */
    private fun parseAllOutbounds(config: String?): List<Triple<String, Int, String>> {
        if (config == null) return emptyList()
        return try {
            val json = org.json.JSONObject(config)
            val outbounds = json.optJSONArray("outbounds") ?: return emptyList()
            val result = mutableListOf<Triple<String, Int, String>>()
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.getJSONObject(i)
                if (ob.optString("protocol", "").lowercase() !in PROTOCOLS) continue
                val settings = ob.optJSONObject("settings") ?: continue
                val ep = endpointOf(settings) ?: continue
                val ss = ob.optJSONObject("streamSettings")
                val tlsSettings = ss?.optJSONObject("tlsSettings") ?: ss?.optJSONObject("realitySettings")
                // Unlike parseFirstOutbound, security is ignored here and every supported outbound
                // is kept in config order.
                result.add(Triple(ep.first, ep.second, tlsSettings?.optString("serverName", ep.first) ?: ep.first))
            }
            result
        } catch (_: Exception) { emptyList() }
    }

    /** ICMP ping through the system ping command; null on error or timeout. */
    private fun icmpPing(host: String, timeoutSec: Int): Int? {
        // Host names and IP addresses never begin with '-'; such a value would be read by ping as an option.
        if (host.isBlank() || host.trimStart().startsWith("-")) return null
        val cmd = if (PlatformInfo.isWindows())
            // Windows ping takes its timeout in milliseconds, other systems in seconds, so the
            // same timeoutSec is converted only here.
            arrayOf("ping", "-n", "1", "-w", (timeoutSec * 1000).toString(), host)
        else
            arrayOf("ping", "-c", "1", "-W", timeoutSec.toString(), host)
        return try {
            val proc = Runtime.getRuntime().exec(cmd)
            // Give ping two extra seconds before killing it.
            if (!proc.waitFor(timeoutSec + 2L, TimeUnit.SECONDS)) {
                proc.destroyForcibly()
                return null
            }
            // A nonzero exit code, as for an unanswered echo, yields null before any output is
            // parsed.
            if (proc.exitValue() != 0) return null
            // Parse the delay from ping's output (time=X ms / time<1ms).
            val output = proc.inputStream.bufferedReader().readText()
            // The time<1ms form parses as 1, and fractions are truncated, so 0.4 ms gives 0.
            val msStr = Regex("""time[=<]([\d.]+)\s*ms""").find(output)?.groupValues?.get(1)
            val ms = msStr?.toDoubleOrNull()?.toInt()
            ms?.takeIf { it < 11_000 }
        } catch (_: Exception) { null }
    }

    private fun findLocalAddress(): InetAddress? {
        return try {
            NetworkInterface.getNetworkInterfaces()?.toList()
                ?.filter { iface -> iface.isUp && !iface.isLoopback
                    && iface.name != "wwan99" && iface.name != "tun_incy"
                    && !iface.name.startsWith("wintun") && !iface.name.startsWith("utun") }
                ?.flatMap { it.inetAddresses.toList() }
                ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
        } catch (_: Exception) { null }
    }
}

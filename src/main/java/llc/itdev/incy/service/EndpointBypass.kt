/*
 * Rewrites an Xray JSON config so that matching VLESS REALITY outbounds dial a resolved IPv4
 * address instead of the server host name. resolve normalizes the host and returns the config
 * unchanged when DNS prefers IPv6 or already maps the host. Otherwise it collects the vnext
 * entries whose address matches, resolves the host once and overwrites those addresses. Prepared
 * carries the resulting config text, the chosen IPv4 and whether anything was rewritten.
 */
package llc.itdev.incy.service

import java.net.Inet4Address
import java.net.InetAddress
import llc.itdev.incy.latency.EndpointUrls
import org.json.JSONObject

/** Pins eligible VLESS REALITY endpoints in an Xray config to a resolved IPv4 address. */
object EndpointBypass {
    /**
     * pinned is true only when the config text was rewritten; serverIp can be set while pinned is
     * false when the host is already that IPv4 literal.
     */
    data class Prepared(
        val config: String,
        val serverIp: String?,
        val pinned: Boolean,
    )

    fun resolve(
        config: String,
        serverAddress: String?,
        resolver: (String) -> List<InetAddress> = EndpointBypass::resolveAll,
    ): Prepared {
        if (serverAddress.isNullOrBlank()) return Prepared(config, null, false)
        val host = EndpointUrls.normalizeHost(serverAddress.trim())
        val json = JSONObject(config)
        if (json.optJSONObject("dns")?.optString("queryStrategy") == "UseIPv6") {
            return Prepared(config, null, false)
        }
        /**
         * A hosts entry for the host means the config already decides its address, so nothing is
         * pinned.
         */
        if (json.optJSONObject("dns")?.optJSONObject("hosts")?.has(host) == true) {
            return Prepared(config, null, false)
        }

        val outbounds = json.optJSONArray("outbounds") ?: return Prepared(config, null, false)
        val eligible = mutableListOf<JSONObject>()
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            val stream = outbound.optJSONObject("streamSettings") ?: continue
            val reality = stream.optString("security") == "reality"
            // A missing network counts as tcp; raw is accepted alongside it.
            val supportedNetwork = stream.optString("network", "tcp") in listOf("tcp", "raw")
            val hasServerName = !stream.optJSONObject("realitySettings")
                ?.optString("serverName")
                .isNullOrBlank()
            val ipv6Only = stream.optJSONObject("sockopt")?.optString("domainStrategy")?.contains("IPv6") == true
            // Outbounds dialed through another outbound via dialerProxy are left untouched.
            val chained = !stream.optJSONObject("sockopt")?.optString("dialerProxy").isNullOrEmpty()
            if (outbound.optString("protocol") != "vless" ||
                !reality ||
                !supportedNetwork ||
                !hasServerName ||
                ipv6Only ||
                chained
            ) {
                continue
            }
            val settings = outbound.optJSONObject("settings") ?: continue
            val vnext = settings.optJSONArray("vnext") ?: continue
            for (j in 0 until vnext.length()) {
                val endpoint = vnext.optJSONObject(j) ?: continue
                // Matching ignores case, and endpoints from several outbounds can be collected;
                // all of them receive the same IP.
                if (endpoint.optString("address").equals(host, ignoreCase = true)) eligible.add(endpoint)
            }
        }
        if (eligible.isEmpty()) return Prepared(config, null, false)

        /**
         * Only the first IPv4 result is used, so an IPv6-only answer leaves the config as given.
         * With the default resolver, a lookup failure throws UnknownHostException, and it is not
         * caught here.
         */
        val ipv4 = resolver(host).filterIsInstance<Inet4Address>().firstOrNull()?.hostAddress
            ?: return Prepared(config, null, false)
        if (host == ipv4) return Prepared(config, ipv4, false)
        /**
         * These objects live inside json, so json.toString() below carries the new addresses.
         */
        eligible.forEach { it.put("address", ipv4) }
        return Prepared(json.toString(), ipv4, true)
    }

    private fun resolveAll(host: String): List<InetAddress> = InetAddress.getAllByName(host).toList()
}

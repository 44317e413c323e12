package llc.itdev.incy.domain.model

import llc.itdev.incy.platform.CoreController

/**
 * Local connection settings that ConfigBuilder turns into the inbounds, outbound socket options,
 * DNS and policy of the xray config. Every field has a default, so `ConnectionOptions()` is the
 * plain proxy on 127.0.0.1:10808.
 */
data class ConnectionOptions(
    val localPort: Int = CoreController.SOCKS_PORT,
    val listenAll: Boolean = false,
    val proxyUser: String? = null,
    val proxyPass: String? = null,
    val udpDisabled: Boolean = false,
    val sniffing: Boolean = true,
    val fakeDns: Boolean = false,
    val forceFakeDns: Boolean = false,
    val logLevel: String = "warning",
    val logFile: String? = null,
    // TUN inbound
    val tunEnabled: Boolean = false,
    val address: String = CoreController.TUN_ADDRESS,
    val ipv6Address: String? = null,
    val mtu: Int? = null,
    val primaryDns: String? = null,
    val secondaryDns: String? = null,
    val remoteDns: String? = null,
    /** "ipv4", "ipv6" or "auto". */
    val ipStrategy: String = "ipv4",
    // Per-app routing: process names or paths, "proxy" sends only them through the proxy
    val chainEnabled: Boolean = false,
    val chainNodes: List<String> = emptyList(),
    val chainMode: String = "proxy",
    val fragmentEnabled: Boolean = false,
    val fragmentPackets: String = "tlshello",
    val fragmentLength: String = "100-200",
    val fragmentInterval: String = "10-20",
    val noiseEnabled: Boolean = false,
    val noiseType: String = "rand",
    val noisePacket: String = "10-20",
    val noiseDelay: String = "10-16",
    /** Interface and mark the outbound sockets are bound to; null and 0 mean none. */
    val bindInterface: String? = null,
    val routingMark: Int = 0,
    /** Geo files are at hand: geosite:/geoip:/ext: rules are kept. */
    val geoEnabled: Boolean = true,
    val directIps: List<String> = emptyList(),
    val connIdle: Int = 300,
    val muxEnabled: Boolean = false,
    val muxConcurrency: Int = 8,
    val xudpConcurrency: Int = 16,
    val xudpProxyUdp443: String = "reject",
)

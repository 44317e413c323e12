package llc.itdev.incy.domain.model

import java.util.UUID
import llc.itdev.incy.service.ConfigBuilder

/**
 * One server of any protocol, as a share link or a JSON config describes it and as the servers
 * table stores it. [id] is the stored row's id; [uuid] is the credential (the VLESS/VMess user id,
 * the SOCKS/HTTP user name).
 */
data class VLESSConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val address: String,
    val port: Int,
    val uuid: String,
    val protocol: ProxyProtocol = ProxyProtocol.VLESS,
    val subscriptionId: String? = null,
    val orderIndex: Int = 0,
    // Transport and its settings
    val network: String = "tcp",
    val security: String = "none",
    val encryption: String = "none",
    val flow: String? = null,
    val alterId: Int? = null,
    val password: String? = null,
    val method: String? = null,
    val host: String? = null,
    val path: String? = null,
    val headerType: String? = null,
    val serviceName: String? = null,
    val authority: String? = null,
    val seed: String? = null,
    val mode: String? = null,
    val mtu: Int? = null,
    val tti: Int? = null,
    val sessionIdTable: String? = null,
    val sessionIdLength: String? = null,
    val extra: String? = null,
    val quicSecurity: String? = null,
    val quicKey: String? = null,
    // TLS and REALITY
    val sni: String? = null,
    val allowInsecure: Boolean? = null,
    val alpn: List<String>? = null,
    val fingerprint: String? = null,
    val pinnedPeerCertSha256: String? = null,
    val verifyPeerCertByName: String? = null,
    val echConfigList: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val spiderX: String? = null,
    val mldsa65Verify: String? = null,
    // Hysteria2 and masks
    val finalMask: String? = null,
    val obfsType: String? = null,
    val obfsPassword: String? = null,
    // Fragment and noises carried by the link
    val fragmentPackets: String? = null,
    val fragmentLength: String? = null,
    val fragmentInterval: String? = null,
    val noises: List<Noise>? = null,
    // WireGuard / AmneziaWG: the endpoint is address:port
    val wgPrivateKey: String? = null,
    val wgPublicKey: String? = null,
    val wgAddress: String? = null,
    val wgAllowedIPs: String? = null,
    val wgPresharedKey: String? = null,
    val wgPersistentKeepalive: Int? = null,
    val wgReserved: String? = null,
    val wgMtu: Int? = null,
    val wgDns: String? = null,
    val amneziaConfText: String? = null,
    // SSTP / OpenConnect: the user name; the password is [password]
    val username: String? = null,
    val sstpSni: String? = null,
    val sstpDns: String? = null,
    val sstpAllowInsecure: Boolean = false,
    val sstpCaCert: String? = null,
    val ocGroup: String? = null,
    val ocSni: String? = null,
    val ocAllowInsecure: Boolean = false,
    val ocServerCertSha256: String? = null,
    /** The full xray JSON config the server came from; connecting builds from it. */
    val xrayJson: String? = null,
) {
    /** One noise packet of the fragment outbound; an empty delay is left out of the config. */
    data class Noise(val type: String, val packet: String, val delay: String = "")

    /** The name, or address:port when the link had none. */
    val displayName: String
        get() = name.ifBlank { "$address:$port" }

    /** This server's xray config alone, with a tun inbound: what the helper's TUN start runs. */
    fun toXrayConfig(): String = ConfigBuilder.buildConfig(this, null, ConnectionOptions(tunEnabled = true))
}

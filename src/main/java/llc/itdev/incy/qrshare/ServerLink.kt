/*
 * Builds a server's share link from its config, choosing the scheme and credential by protocol.
 * `of` gathers each protocol's query parameters and hands them to `link`. `link` brackets IPv6
 * hosts, drops empty parameters and percent-encodes the user info, values and name through
 * `encode`. Shadowsocks credentials and AmneziaWG conf text are first packed with URL-safe Base64.
 * Protocols with no link form give null.
 */
package llc.itdev.incy.qrshare

import java.net.URLEncoder
import java.util.Base64
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * The share link of a server, in the forms ConfigParser reads back: what the QR code shows and the
 * Copy button copies. SSTP and OpenConnect servers are added by form, and HTTP proxies come only
 * from JSON configs: these have no link.
 */
object ServerLink {

    fun of(c: VLESSConfig): String? {
        // The transport and TLS/REALITY settings that vless, vmess and trojan links share.
        val stream = listOf(
            "type" to c.network, "security" to c.security, "sni" to c.sni, "fp" to c.fingerprint,
            "alpn" to c.alpn?.joinToString(","), "allowInsecure" to c.allowInsecure?.let { if (it) "1" else "0" },
            "pbk" to c.publicKey, "sid" to c.shortId, "spx" to c.spiderX, "pqv" to c.mldsa65Verify,
            "pcs" to c.pinnedPeerCertSha256, "vcn" to c.verifyPeerCertByName, "ech" to c.echConfigList,
            "host" to c.host, "path" to c.path, "headerType" to c.headerType, "serviceName" to c.serviceName,
            "authority" to c.authority, "seed" to c.seed, "mode" to c.mode, "extra" to c.extra,
            "quicSecurity" to c.quicSecurity, "key" to c.quicKey, "fm" to c.finalMask,
        )
        // The when has no else branch, so a new ProxyProtocol value will not compile until it gets
        // a branch here.
        return when (c.protocol) {
            ProxyProtocol.VLESS -> link("vless", c.uuid, c, listOf("encryption" to c.encryption, "flow" to c.flow) + stream)
            ProxyProtocol.VMESS -> link("vmess", c.uuid, c, listOf("encryption" to c.encryption, "aid" to c.alterId?.toString()) + stream)
            // Trojan and Hysteria2 put the password in the user info, or the uuid when no password
            // is set.
            ProxyProtocol.TROJAN -> link("trojan", c.password ?: c.uuid, c, listOf("flow" to c.flow) + stream)
            // Base64 output uses only letters, digits, '-' and '_', which `encode` leaves as they
            // are.
            ProxyProtocol.SHADOWSOCKS -> link("ss", base64("${c.method}:${c.password ?: c.uuid}"), c, emptyList())
            ProxyProtocol.HYSTERIA2 -> link(
                "hy2", c.password ?: c.uuid, c, listOf(
                    "sni" to c.sni, "insecure" to c.allowInsecure?.let { if (it) "1" else "0" },
                    "alpn" to c.alpn?.joinToString(","), "fp" to c.fingerprint, "pinSHA256" to c.pinnedPeerCertSha256,
                    "obfs" to c.obfsType, "obfs-password" to c.obfsPassword, "fm" to c.finalMask,
                )
            )
            // An empty uuid gives no user info and no '@'. Otherwise uuid "u" with password "p"
            // becomes "u:p", and `encode` writes it as "u%3Ap@".
            ProxyProtocol.SOCKS -> link("socks", c.uuid.takeIf { it.isNotEmpty() }?.let { it + (c.password?.let { p -> ":$p" } ?: "") }, c, emptyList())
            ProxyProtocol.WIREGUARD -> link(
                "wireguard", c.wgPrivateKey ?: c.uuid, c, listOf(
                    "publickey" to c.wgPublicKey, "address" to c.wgAddress, "allowedips" to c.wgAllowedIPs,
                    "presharedkey" to c.wgPresharedKey, "keepalive" to c.wgPersistentKeepalive?.toString(),
                    "reserved" to c.wgReserved, "mtu" to c.wgMtu?.toString(), "dns" to c.wgDns,
                )
            )
            // The whole conf text is the payload, so there is no host, port or query, and a
            // missing text gives null.
            ProxyProtocol.AMNEZIAWG -> c.amneziaConfText?.let { "awg://${base64(it)}#${encode(c.name)}" }
            ProxyProtocol.HTTP, ProxyProtocol.SSTP, ProxyProtocol.OPENCONNECT -> null
        }
    }

    /** scheme://userinfo@host:port?query#name, with the parameters that have a value. */
    private fun link(scheme: String, userInfo: String?, c: VLESSConfig, params: List<Pair<String, String?>>): String {
        // An IPv6 address such as "::1" becomes "[::1]" so its colons are not read as the port
        // separator.
        val host = if (c.address.contains(':')) "[${c.address}]" else c.address
        // Parameters keep their list order; null and empty values leave no key at all.
        val query = params.mapNotNull { (key, value) -> value?.takeIf { it.isNotEmpty() }?.let { "$key=${encode(it)}" } }
        return buildString {
            append("$scheme://")
            userInfo?.let { append(encode(it)).append('@') }
            append("$host:${c.port}")
            if (query.isNotEmpty()) append('?').append(query.joinToString("&"))
            // The fragment is always written, so an empty name still ends the link with "#".
            append('#').append(encode(c.name))
        }
    }

    /**
     * URLEncoder does form encoding and writes a space as '+'. A literal '+' is already "%2B", so
     * only spaces change: "My Server" becomes "My%20Server".
     */
    private fun encode(text: String): String = URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")

    private fun base64(text: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray(Charsets.UTF_8))
}

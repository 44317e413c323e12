package llc.itdev.incy.data.subscription

import java.net.URLDecoder
import java.util.Base64
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads servers from share links (vless, vmess, trojan, ss, hy2/hysteria2, socks, wireguard/wg,
 * amneziawg/awg), from xray JSON configs (one object or an array of them) and from a WireGuard
 * .conf text. Anything it cannot read gives null, never a half-filled server.
 */
class ConfigParser {

    fun parse(text: String): VLESSConfig? = parseConfig(text)

    /** Parses one config; [source] is the subscription the server belongs to. */
    fun parseConfig(content: String, source: String? = null): VLESSConfig? {
        val text = content.trim()
        val config = try {
            when {
                text.startsWith("{") -> parseJsonConfig(JSONObject(text))
                isSingleConfig(text) -> parseConf(text)
                else -> parseLink(text)
            }
        } catch (e: Exception) {
            null
        }
        return if (config != null && source != null) config.copy(subscriptionId = source) else config
    }

    /** True for a single share link of a supported scheme. */
    fun isSupported(content: String): Boolean {
        val text = content.trim()
        return text.isNotEmpty() && text.lines().size == 1 && schemeOf(text) != null
    }

    /** Parses a JSON array of configs, or one config object; entries that cannot be read are left out. */
    fun parseJsonConfigs(content: String, source: String?): List<VLESSConfig> {
        val text = content.trim()
        val objects = try {
            if (text.startsWith("[")) {
                val array = JSONArray(text)
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            } else listOf(JSONObject(text))
        } catch (e: Exception) {
            return emptyList()
        }
        return objects.mapNotNull { obj ->
            val config = try { parseJsonConfig(obj) } catch (e: Exception) { null }
            if (config != null && source != null) config.copy(subscriptionId = source) else config
        }
    }

    // ── Share links ──────────────────────────────────────────────────────────

    private class Link(
        val userInfo: String?,
        val host: String,
        val port: Int,
        val query: Map<String, String>,
        val name: String?,
    ) {
        fun q(vararg keys: String): String? = keys.firstNotNullOfOrNull { query[it.lowercase()] }?.takeIf { it.isNotEmpty() }
        fun flag(vararg keys: String): Boolean? = q(*keys)?.let { it == "1" || it.equals("true", ignoreCase = true) }
    }

    private fun parseLink(text: String): VLESSConfig? = when (schemeOf(text)) {
        "vless" -> splitLink(text)?.let { parseVless(it) }
        "vmess" -> parseVmess(text.substringAfter("://"))
        "trojan" -> splitLink(text)?.let { parseTrojan(it) }
        "ss" -> parseShadowsocks(text.substringAfter("://"))
        "hy2", "hysteria2" -> splitLink(text)?.let { parseHysteria2(it) }
        "socks", "socks5" -> splitLink(text)?.let { parseSocks(it) }
        "wireguard", "wg" -> splitLink(text)?.let { parseWireGuard(it, ProxyProtocol.WIREGUARD) }
        "amneziawg", "awg" -> parseAmnezia(text)
        else -> null
    }

    /** Splits scheme://userinfo@host:port/?query#name; null without a host or a valid port. */
    private fun splitLink(link: String): Link? {
        var rest = link.substringAfter("://")
        val name = if (rest.contains('#')) decode(rest.substringAfter('#')).trim() else null
        rest = rest.substringBefore('#')
        val query = rest.substringAfter('?', "").split('&').filter { it.contains('=') }
            .associate { decode(it.substringBefore('=')).lowercase() to decode(it.substringAfter('=')) }
        rest = rest.substringBefore('?')
        val at = rest.lastIndexOf('@')
        val userInfo = if (at >= 0) decode(rest.substring(0, at)) else null
        val hostPort = rest.substring(at + 1).substringBefore('/')
        val (host, portText) = if (hostPort.startsWith("[")) {
            hostPort.substring(1).substringBefore(']') to hostPort.substringAfter("]:", "")
        } else {
            hostPort.substringBeforeLast(':') to hostPort.substringAfterLast(':', "")
        }
        val port = portText.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        if (host.isBlank()) return null
        return Link(userInfo, host, port, query, name?.takeIf { it.isNotEmpty() })
    }

    /** The transport and TLS/REALITY settings that vless, vmess and trojan links share. */
    private fun VLESSConfig.withStream(link: Link, defaultSecurity: String): VLESSConfig {
        val network = link.q("type", "network") ?: "tcp"
        return copy(
            network = network,
            security = link.q("security") ?: defaultSecurity,
            sni = link.q("sni", "peer", "serverName"),
            fingerprint = link.q("fp", "fingerprint"),
            alpn = link.q("alpn")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() },
            allowInsecure = link.flag("allowInsecure", "insecure"),
            publicKey = link.q("pbk", "publicKey"),
            shortId = link.q("sid", "shortId"),
            spiderX = link.q("spx", "spiderX"),
            mldsa65Verify = link.q("pqv", "mldsa65Verify"),
            pinnedPeerCertSha256 = link.q("pcs", "pinnedPeerCertSha256"),
            verifyPeerCertByName = link.q("vcn", "verifyPeerCertByName"),
            echConfigList = link.q("ech", "echConfigList"),
            host = link.q("host"),
            path = link.q("path"),
            headerType = link.q("headerType"),
            serviceName = link.q("serviceName"),
            authority = link.q("authority"),
            seed = link.q("seed"),
            mode = link.q("mode"),
            extra = link.q("extra"),
            quicSecurity = link.q("quicSecurity"),
            quicKey = link.q("key"),
            finalMask = link.q("fm", "finalmask"),
        )
    }

    private fun parseVless(link: Link): VLESSConfig? {
        val id = link.userInfo?.takeIf { it.isNotBlank() } ?: return null
        return VLESSConfig(
            name = link.name ?: "${link.host}:${link.port}",
            address = link.host,
            port = link.port,
            uuid = id,
            protocol = ProxyProtocol.VLESS,
            encryption = link.q("encryption") ?: "none",
            flow = link.q("flow"),
        ).withStream(link, "none")
    }

    /** vmess://base64(JSON) as most clients share it, or vmess://id@host:port?... */
    private fun parseVmess(payload: String): VLESSConfig? {
        if (payload.substringBefore('#').contains('@')) {
            val link = splitLink("vmess://$payload") ?: return null
            val id = link.userInfo?.takeIf { it.isNotBlank() } ?: return null
            return VLESSConfig(
                name = link.name ?: "${link.host}:${link.port}",
                address = link.host,
                port = link.port,
                uuid = id,
                protocol = ProxyProtocol.VMESS,
                encryption = link.q("encryption", "scy") ?: "auto",
                alterId = link.q("aid", "alterId")?.toIntOrNull(),
            ).withStream(link, "none")
        }
        val json = JSONObject(decodeBase64(payload.substringBefore('#')) ?: return null)
        val address = json.optString("add").takeIf { it.isNotBlank() } ?: return null
        val port = json.opt("port")?.toString()?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        val id = json.optString("id").takeIf { it.isNotBlank() } ?: return null
        val network = json.optString("net").ifEmpty { "tcp" }
        val type = json.optString("type").takeIf { it.isNotEmpty() && it != "none" }
        val host = json.optString("host").takeIf { it.isNotEmpty() }
        val path = json.optString("path").takeIf { it.isNotEmpty() }
        return VLESSConfig(
            name = json.optString("ps").ifBlank { "$address:$port" },
            address = address,
            port = port,
            uuid = id,
            protocol = ProxyProtocol.VMESS,
            alterId = json.opt("aid")?.toString()?.toIntOrNull(),
            encryption = json.optString("scy").ifEmpty { "auto" },
            network = network,
            security = json.optString("tls").ifEmpty { "none" },
            sni = json.optString("sni").takeIf { it.isNotEmpty() },
            alpn = json.optString("alpn").split(',').map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() },
            fingerprint = json.optString("fp").takeIf { it.isNotEmpty() },
            allowInsecure = json.opt("allowInsecure")?.toString()?.let { it == "1" || it == "true" },
            // The shared vmess JSON reuses its fields per transport: grpc keeps the service name
            // in path and its mode in type; kcp the seed in path; quic its security in host and
            // the key in path.
            host = host.takeIf { network != "quic" },
            path = path.takeIf { network !in listOf("grpc", "kcp", "quic") },
            headerType = type.takeIf { network != "grpc" },
            serviceName = path.takeIf { network == "grpc" },
            mode = type.takeIf { network == "grpc" } ?: json.optString("mode").takeIf { it.isNotEmpty() },
            authority = json.optString("authority").takeIf { it.isNotEmpty() },
            seed = path.takeIf { network == "kcp" },
            quicSecurity = host.takeIf { network == "quic" },
            quicKey = path.takeIf { network == "quic" },
        )
    }

    private fun parseTrojan(link: Link): VLESSConfig? {
        val password = link.userInfo?.takeIf { it.isNotEmpty() } ?: return null
        return VLESSConfig(
            name = link.name ?: "${link.host}:${link.port}",
            address = link.host,
            port = link.port,
            uuid = password,
            password = password,
            protocol = ProxyProtocol.TROJAN,
            flow = link.q("flow"),
        ).withStream(link, "tls")
    }

    /** ss://base64(method:password)@host:port#name (SIP002) or ss://base64(method:password@host:port)#name. */
    private fun parseShadowsocks(payload: String): VLESSConfig? {
        val body = payload.substringBefore('#').substringBefore('?').trimEnd('/')
        val fragment = if (payload.contains('#')) "#" + payload.substringAfter('#') else ""
        val link = if (body.contains('@')) {
            val credentials = decode(body.substringBeforeLast('@')).let { decodeBase64(it) ?: it }
            splitLink("ss://${encodeUserInfo(credentials)}@${body.substringAfterLast('@')}$fragment")
        } else {
            val plain = decodeBase64(body) ?: return null
            val credentials = plain.substringBeforeLast('@')
            splitLink("ss://${encodeUserInfo(credentials)}@${plain.substringAfterLast('@')}$fragment")
        } ?: return null
        val credentials = link.userInfo ?: return null
        val method = credentials.substringBefore(':').takeIf { it.isNotBlank() && credentials.contains(':') } ?: return null
        val password = credentials.substringAfter(':')
        return VLESSConfig(
            name = link.name ?: "${link.host}:${link.port}",
            address = link.host,
            port = link.port,
            uuid = password,
            password = password,
            method = method,
            protocol = ProxyProtocol.SHADOWSOCKS,
        )
    }

    private fun parseHysteria2(link: Link): VLESSConfig? {
        val auth = link.userInfo?.takeIf { it.isNotEmpty() } ?: return null
        return VLESSConfig(
            name = link.name ?: "${link.host}:${link.port}",
            address = link.host,
            port = link.port,
            uuid = auth,
            password = auth,
            protocol = ProxyProtocol.HYSTERIA2,
            network = "hysteria",
            security = "tls",
            sni = link.q("sni", "peer"),
            allowInsecure = link.flag("insecure", "allowInsecure"),
            alpn = link.q("alpn")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() },
            fingerprint = link.q("fp", "fingerprint"),
            pinnedPeerCertSha256 = link.q("pinSHA256", "pcs", "pinnedPeerCertSha256"),
            obfsType = link.q("obfs"),
            obfsPassword = link.q("obfs-password", "obfsPassword"),
            finalMask = link.q("fm", "finalmask"),
        )
    }

    /** socks://base64(user:pass)@host:port, socks://user:pass@host:port or socks://host:port. */
    private fun parseSocks(link: Link): VLESSConfig? {
        val credentials = link.userInfo?.let { decodeBase64(it)?.takeIf { d -> d.contains(':') } ?: it }
        return VLESSConfig(
            name = link.name ?: "${link.host}:${link.port}",
            address = link.host,
            port = link.port,
            uuid = credentials?.substringBefore(':') ?: "",
            password = credentials?.substringAfter(':', "")?.takeIf { it.isNotEmpty() },
            protocol = ProxyProtocol.SOCKS,
        )
    }

    /** wireguard://privateKey@host:port?publickey=&address=&reserved=&mtu=&presharedkey=&allowedips=&keepalive=&dns=#name */
    private fun parseWireGuard(link: Link, protocol: ProxyProtocol): VLESSConfig? {
        val privateKey = link.userInfo?.takeIf { it.isNotBlank() } ?: link.q("privatekey", "secretkey") ?: return null
        val publicKey = link.q("publickey", "public_key", "peerpublickey") ?: return null
        return VLESSConfig(
            name = link.name ?: "${link.host}:${link.port}",
            address = link.host,
            port = link.port,
            uuid = privateKey,
            protocol = protocol,
            network = "udp",
            wgPrivateKey = privateKey,
            wgPublicKey = publicKey,
            wgAddress = link.q("address", "ip", "localaddress"),
            wgAllowedIPs = link.q("allowedips", "allowed_ips"),
            wgPresharedKey = link.q("presharedkey", "preshared_key", "psk"),
            wgPersistentKeepalive = link.q("keepalive", "persistentkeepalive")?.toIntOrNull(),
            wgReserved = link.q("reserved"),
            wgMtu = link.q("mtu")?.toIntOrNull(),
            wgDns = link.q("dns"),
        )
    }

    /**
     * AmneziaWG: awg://base64(.conf text)#name, or the wireguard link form whose extra
     * parameters (jc, jmin, jmax, s1, s2, h1…h4) go into the .conf text the core runs.
     */
    private fun parseAmnezia(text: String): VLESSConfig? {
        val payload = text.substringAfter("://")
        if (!payload.substringBefore('#').contains('@')) {
            val conf = decodeBase64(payload.substringBefore('#').substringBefore('?')) ?: return null
            val name = if (payload.contains('#')) decode(payload.substringAfter('#')).trim() else ""
            val config = parseConf(conf) ?: return null
            return config.copy(
                protocol = ProxyProtocol.AMNEZIAWG,
                name = name.ifEmpty { config.name },
                amneziaConfText = conf,
            )
        }
        val link = splitLink(text) ?: return null
        val config = parseWireGuard(link, ProxyProtocol.AMNEZIAWG) ?: return null
        val obfuscation = AMNEZIA_KEYS.mapNotNull { key -> link.q(key.lowercase())?.let { "$key = $it" } }
        val conf = buildList {
            add("[Interface]")
            add("PrivateKey = ${config.wgPrivateKey}")
            config.wgAddress?.let { add("Address = $it") }
            config.wgDns?.let { add("DNS = $it") }
            config.wgMtu?.let { add("MTU = $it") }
            addAll(obfuscation)
            add("")
            add("[Peer]")
            add("PublicKey = ${config.wgPublicKey}")
            config.wgPresharedKey?.let { add("PresharedKey = $it") }
            add("AllowedIPs = ${config.wgAllowedIPs ?: "0.0.0.0/0, ::/0"}")
            add("Endpoint = ${hostForEndpoint(config.address)}:${config.port}")
            config.wgPersistentKeepalive?.let { add("PersistentKeepalive = $it") }
        }.joinToString("\n")
        return config.copy(amneziaConfText = conf)
    }

    /** A WireGuard/AmneziaWG .conf text: [Interface] with the keys, [Peer] with the endpoint. */
    private fun parseConf(text: String): VLESSConfig? {
        val sections = HashMap<String, HashMap<String, String>>()
        var section = ""
        var name: String? = null
        for (raw in text.lines()) {
            val line = raw.trim()
            when {
                line.startsWith("#") || line.startsWith(";") -> {
                    val comment = line.trimStart('#', ';').trim()
                    if (comment.startsWith("Name", ignoreCase = true) && comment.contains('=')) {
                        name = comment.substringAfter('=').trim()
                    }
                }
                line.startsWith("[") && line.endsWith("]") -> section = line.trim('[', ']').trim().lowercase()
                line.contains('=') -> sections.getOrPut(section) { HashMap() }[line.substringBefore('=').trim().lowercase()] =
                    line.substringAfter('=').trim()
            }
        }
        val iface = sections["interface"] ?: return null
        val peer = sections["peer"] ?: return null
        val privateKey = iface["privatekey"]?.takeIf { it.isNotEmpty() } ?: return null
        val publicKey = peer["publickey"]?.takeIf { it.isNotEmpty() } ?: return null
        val endpoint = peer["endpoint"] ?: return null
        val host = if (endpoint.startsWith("[")) endpoint.substring(1).substringBefore(']') else endpoint.substringBeforeLast(':')
        val port = endpoint.substringAfterLast(':').toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        val amnezia = AMNEZIA_KEYS.any { iface.containsKey(it.lowercase()) }
        return VLESSConfig(
            name = name ?: "$host:$port",
            address = host,
            port = port,
            uuid = privateKey,
            protocol = if (amnezia) ProxyProtocol.AMNEZIAWG else ProxyProtocol.WIREGUARD,
            network = "udp",
            wgPrivateKey = privateKey,
            wgPublicKey = publicKey,
            wgAddress = iface["address"]?.replace(" ", ""),
            wgDns = iface["dns"]?.replace(" ", ""),
            wgMtu = iface["mtu"]?.toIntOrNull(),
            wgPresharedKey = peer["presharedkey"],
            wgAllowedIPs = peer["allowedips"]?.replace(" ", ""),
            wgPersistentKeepalive = peer["persistentkeepalive"]?.toIntOrNull(),
            amneziaConfText = if (amnezia) text.trim() else null,
        )
    }

    // ── JSON configs ─────────────────────────────────────────────────────────

    /** A full xray config (its first proxy outbound is the server) or a single outbound object. */
    private fun parseJsonConfig(obj: JSONObject): VLESSConfig? {
        val outbounds = obj.optJSONArray("outbounds")
        val outbound = if (outbounds != null) {
            (0 until outbounds.length()).mapNotNull { outbounds.optJSONObject(it) }
                .firstOrNull { it.optString("protocol").lowercase() !in NON_PROXY_PROTOCOLS }
        } else obj.takeIf { it.has("protocol") }
        outbound ?: return null
        val config = parseOutbound(outbound) ?: return null
        val name = listOf("remarks", "ps", "name").firstNotNullOfOrNull { key -> obj.optString(key).takeIf { it.isNotBlank() } }
            ?: outbound.optString("tag").takeIf { it.isNotBlank() && it != "proxy" }
        // A freedom outbound with a fragment block carries the fragment and noises of this server.
        val fragment = outbounds?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it)?.optJSONObject("settings") }
                .firstOrNull { it.has("fragment") || it.has("noises") }
        }
        val fragmentBlock = fragment?.optJSONObject("fragment")
        val noises = fragment?.optJSONArray("noises")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
                VLESSConfig.Noise(it.optString("type"), it.optString("packet"), it.opt("delay")?.toString() ?: "")
            }
        }
        return config.copy(
            name = name ?: config.name,
            fragmentPackets = fragmentBlock?.opt("packets")?.toString(),
            fragmentLength = fragmentBlock?.opt("length")?.toString(),
            fragmentInterval = fragmentBlock?.opt("interval")?.toString(),
            noises = noises?.takeIf { it.isNotEmpty() },
            // A full config (with its outbounds) is kept whole: the connect builds from it.
            xrayJson = obj.toString().takeIf { outbounds != null },
        )
    }

    private fun parseOutbound(outbound: JSONObject): VLESSConfig? {
        val settings = outbound.optJSONObject("settings") ?: JSONObject()
        val stream = outbound.optJSONObject("streamSettings") ?: JSONObject()
        val base = when (outbound.optString("protocol").lowercase()) {
            "vless", "vmess" -> {
                val vmess = outbound.optString("protocol").equals("vmess", ignoreCase = true)
                val server = settings.optJSONArray("vnext")?.optJSONObject(0) ?: settings
                val user = server.optJSONArray("users")?.optJSONObject(0) ?: server
                VLESSConfig(
                    name = "",
                    address = server.optString("address"),
                    port = server.optInt("port"),
                    uuid = user.optString("id"),
                    protocol = if (vmess) ProxyProtocol.VMESS else ProxyProtocol.VLESS,
                    encryption = (if (vmess) user.optString("security") else user.optString("encryption"))
                        .ifEmpty { if (vmess) "auto" else "none" },
                    flow = user.optString("flow").takeIf { it.isNotEmpty() },
                    alterId = if (user.has("alterId")) user.optInt("alterId") else null,
                )
            }
            "trojan", "shadowsocks", "socks", "http" -> {
                val server = settings.optJSONArray("servers")?.optJSONObject(0) ?: settings
                val user = server.optJSONArray("users")?.optJSONObject(0)
                val protocol = when (outbound.optString("protocol").lowercase()) {
                    "trojan" -> ProxyProtocol.TROJAN
                    "shadowsocks" -> ProxyProtocol.SHADOWSOCKS
                    "socks" -> ProxyProtocol.SOCKS
                    else -> ProxyProtocol.HTTP
                }
                val password = (user?.optString("pass") ?: server.optString("password")).takeIf { it.isNotEmpty() }
                VLESSConfig(
                    name = "",
                    address = server.optString("address"),
                    port = server.optInt("port"),
                    uuid = user?.optString("user") ?: password ?: "",
                    password = password,
                    method = server.optString("method").takeIf { it.isNotEmpty() },
                    protocol = protocol,
                    flow = server.optString("flow").takeIf { it.isNotEmpty() },
                )
            }
            "hysteria", "hysteria2" -> {
                val auth = stream.optJSONObject("hysteriaSettings")?.optString("auth")?.takeIf { it.isNotEmpty() }
                    ?: settings.optString("password")
                VLESSConfig(
                    name = "",
                    address = settings.optString("address"),
                    port = settings.optInt("port"),
                    uuid = auth,
                    password = auth,
                    protocol = ProxyProtocol.HYSTERIA2,
                )
            }
            "wireguard" -> {
                val peer = settings.optJSONArray("peers")?.optJSONObject(0) ?: return null
                val endpoint = peer.optString("endpoint")
                val host = if (endpoint.startsWith("[")) endpoint.substring(1).substringBefore(']') else endpoint.substringBeforeLast(':')
                VLESSConfig(
                    name = "",
                    address = host,
                    port = endpoint.substringAfterLast(':').toIntOrNull() ?: 0,
                    uuid = settings.optString("secretKey"),
                    protocol = ProxyProtocol.WIREGUARD,
                    network = "udp",
                    wgPrivateKey = settings.optString("secretKey").takeIf { it.isNotEmpty() } ?: return null,
                    wgPublicKey = peer.optString("publicKey").takeIf { it.isNotEmpty() } ?: return null,
                    wgAddress = settings.optJSONArray("address")?.join(",")?.replace("\"", ""),
                    wgAllowedIPs = peer.optJSONArray("allowedIPs")?.join(",")?.replace("\"", ""),
                    wgPresharedKey = peer.optString("preSharedKey").takeIf { it.isNotEmpty() },
                    wgPersistentKeepalive = if (peer.has("keepAlive")) peer.optInt("keepAlive") else null,
                    wgReserved = settings.optJSONArray("reserved")?.join(","),
                    wgMtu = if (settings.has("mtu")) settings.optInt("mtu") else null,
                )
            }
            else -> return null
        }
        if (base.address.isBlank() || base.port !in 1..65535) return null
        if (base.protocol in listOf(ProxyProtocol.VLESS, ProxyProtocol.VMESS) && base.uuid.isBlank()) return null
        val named = base.copy(name = "${base.address}:${base.port}")
        return if (base.protocol == ProxyProtocol.WIREGUARD) named else named.withStreamSettings(stream)
    }

    /** Reads streamSettings: transport, TLS/REALITY and the transport's own block. */
    private fun VLESSConfig.withStreamSettings(stream: JSONObject): VLESSConfig {
        fun JSONObject.str(key: String) = optString(key).takeIf { it.isNotEmpty() }
        val network = stream.str("network") ?: if (protocol == ProxyProtocol.HYSTERIA2) "hysteria" else "tcp"
        val tls = stream.optJSONObject("tlsSettings")
        val reality = stream.optJSONObject("realitySettings")
        val secure = tls ?: reality
        val transport = stream.optJSONObject(
            when (network) {
                "h2", "http" -> "httpSettings"
                "splithttp" -> "splithttpSettings"
                "raw" -> "rawSettings"
                else -> "${network}Settings"
            }
        ) ?: if (network == "splithttp") stream.optJSONObject("xhttpSettings") ?: JSONObject() else JSONObject()
        val header = transport.optJSONObject("header")
        val hostValue = transport.opt("host") ?: transport.optJSONObject("headers")?.opt("Host")
            ?: header?.optJSONObject("request")?.optJSONObject("headers")?.opt("Host")
        val host = when (hostValue) {
            is JSONArray -> hostValue.optString(0).takeIf { it.isNotEmpty() }
            is String -> hostValue.takeIf { it.isNotEmpty() }
            else -> null
        }
        val pathValue = transport.opt("path") ?: header?.optJSONObject("request")?.opt("path")
        val path = when (pathValue) {
            is JSONArray -> pathValue.optString(0).takeIf { it.isNotEmpty() }
            is String -> pathValue.takeIf { it.isNotEmpty() }
            else -> null
        }
        val hysteria = stream.optJSONObject("hysteriaSettings")
        val finalMask = stream.optJSONObject("finalmask")
        val salamander = finalMask?.optJSONArray("udp")?.optJSONObject(0)?.takeIf { it.optString("type") == "salamander" }
        return copy(
            network = network,
            security = stream.str("security") ?: if (protocol == ProxyProtocol.HYSTERIA2) "tls" else "none",
            sni = secure?.str("serverName"),
            allowInsecure = if (tls?.has("allowInsecure") == true) tls.optBoolean("allowInsecure") else null,
            alpn = tls?.optJSONArray("alpn")?.let { a -> (0 until a.length()).map { a.optString(it) } },
            fingerprint = secure?.str("fingerprint"),
            pinnedPeerCertSha256 = tls?.str("pinnedPeerCertSha256"),
            verifyPeerCertByName = tls?.str("verifyPeerCertByName"),
            echConfigList = tls?.str("echConfigList"),
            publicKey = reality?.str("publicKey") ?: reality?.str("password"),
            shortId = reality?.str("shortId"),
            spiderX = reality?.str("spiderX"),
            mldsa65Verify = reality?.str("mldsa65Verify"),
            host = host,
            path = path.takeIf { network != "quic" },
            headerType = header?.str("type"),
            serviceName = transport.str("serviceName"),
            authority = transport.str("authority"),
            seed = transport.str("seed"),
            mode = transport.str("mode"),
            mtu = if (transport.has("mtu")) transport.optInt("mtu") else null,
            tti = if (transport.has("tti")) transport.optInt("tti") else null,
            sessionIdTable = transport.opt("sessionIDTable")?.toString(),
            sessionIdLength = transport.opt("sessionIDLength")?.toString(),
            extra = transport.optJSONObject("extra")?.toString(),
            quicSecurity = transport.str("security").takeIf { network == "quic" },
            quicKey = transport.str("key"),
            uuid = if (protocol == ProxyProtocol.HYSTERIA2) hysteria?.str("auth") ?: uuid else uuid,
            password = if (protocol == ProxyProtocol.HYSTERIA2) hysteria?.str("auth") ?: password else password,
            finalMask = finalMask?.toString(),
            obfsType = salamander?.let { "salamander" },
            obfsPassword = salamander?.optJSONObject("settings")?.str("password"),
        )
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun schemeOf(text: String): String? {
        val scheme = text.substringBefore("://", "").lowercase()
        return scheme.takeIf { it in SCHEMES }
    }

    /** Percent-decoding that keeps '+' (base64 and keys use it literally). */
    private fun decode(value: String): String = try {
        URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    } catch (e: Exception) {
        value
    }

    private fun encodeUserInfo(value: String): String = value.replace("%", "%25").replace("@", "%40").replace("#", "%23")

    private fun hostForEndpoint(host: String) = if (host.contains(':')) "[$host]" else host

    private fun decodeBase64(value: String): String? {
        val clean = value.trim().replace("\n", "").replace("\r", "").replace(" ", "")
        if (clean.isEmpty()) return null
        val padded = clean.trimEnd('=').let { it + "=".repeat((4 - it.length % 4) % 4) }
        val bytes = try {
            Base64.getDecoder().decode(padded.replace('-', '+').replace('_', '/'))
        } catch (e: IllegalArgumentException) {
            return null
        }
        val text = String(bytes, Charsets.UTF_8)
        // Reject decodings that are not text: a base64-looking plain value stays as it was.
        return text.takeIf { decoded -> decoded.none { it.isISOControl() && it != '\n' && it != '\r' && it != '\t' } }
    }

    companion object {
        private val SCHEMES = setOf(
            "vless", "vmess", "trojan", "ss", "hy2", "hysteria2", "socks", "socks5",
            "wireguard", "wg", "amneziawg", "awg",
        )
        private val NON_PROXY_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")
        private val AMNEZIA_KEYS = listOf("Jc", "Jmin", "Jmax", "S1", "S2", "H1", "H2", "H3", "H4")

        /** True for a whole WireGuard/AmneziaWG .conf text, which must not be split into lines. */
        fun isSingleConfig(content: String): Boolean {
            val text = content.lowercase()
            return text.contains("[interface]") && text.contains("[peer]")
        }
    }
}

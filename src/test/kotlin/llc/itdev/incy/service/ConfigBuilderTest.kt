/*
 * Parses the xray JSON that ConfigBuilder emits and checks it field by field: the outbound
 * settings of each protocol, stream transports and their security, mux and fragment options, and
 * routing and DNS derived from a RoutingProfile. The last test covers a provider's complete xray
 * config, which is adapted into a local config or split into one failover config per outbound.
 * build wraps the object-based buildConfig, and the long positional overload is called only in the
 * provider test. Throughout, the proxy outbound is read as the first entry of outbounds.
 */
package llc.itdev.incy.service

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import llc.itdev.incy.domain.model.ConnectionOptions
import llc.itdev.incy.domain.model.DomainStrategy
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.RouteOrder
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONArray
import org.json.JSONObject

class ConfigBuilderTest {
    /**
     * A VLESS server with no transport or security set, so each case changes only the fields it
     * tests through copy.
     */
    private val base = VLESSConfig(name = "s", address = "vpn.example", port = 443, uuid = "11111111-2222-3333-4444-555555555555")

    private fun build(config: VLESSConfig, profile: RoutingProfile? = null, options: ConnectionOptions = ConnectionOptions()) =
        JSONObject(ConfigBuilder.buildConfig(config, profile, options))

    private fun JSONObject.proxy() = getJSONArray("outbounds").getJSONObject(0)
    /**
     * Walks nested JSON by key and treats a key as an index whenever the current node is an array,
     * e.g. path("settings","vnext","0") is settings.vnext[0].
     */
    private fun JSONObject.path(vararg keys: String): Any = keys.fold(this as Any) { o, k ->
        if (o is JSONArray) o.get(k.toInt()) else (o as JSONObject).get(k)
    }
    /**
     * Stringifies each element, so numbers compare as text and objects as their JSON.
     */
    private fun JSONArray.strings() = (0 until length()).map { get(it).toString() }

    @Test
    fun `each protocol gets its outbound settings`() {
        // VMess with empty encryption gets security auto and alterId 0; alterId is compared as
        // text because it may be written as a number.
        val vmess = build(base.copy(protocol = ProxyProtocol.VMESS, encryption = "")).proxy()
        assertEquals("vmess", vmess.getString("protocol"))
        val user = vmess.path("settings", "vnext", "0", "users", "0") as JSONObject
        assertEquals(listOf(base.uuid, "0", "auto"), listOf(user.getString("id"), user.get("alterId").toString(), user.getString("security")))

        val trojan = build(base.copy(protocol = ProxyProtocol.TROJAN)).proxy()
        // With no password set, Trojan takes the uuid value as its password.
        assertEquals(base.uuid, trojan.path("settings", "servers", "0", "password"))

        // Shadowsocks without a method comes out as aes-256-gcm and carries no streamSettings at
        // all.
        val ss = build(base.copy(protocol = ProxyProtocol.SHADOWSOCKS, password = "pw")).proxy()
        assertEquals("aes-256-gcm/pw", "${ss.path("settings", "servers", "0", "method")}/${ss.path("settings", "servers", "0", "password")}")
        assertFalse(ss.has("streamSettings"))

        val socks = build(base.copy(protocol = ProxyProtocol.SOCKS, uuid = "")).proxy()
        // An empty uuid means no credentials, so the users array is left out.
        assertFalse((socks.path("settings", "servers", "0") as JSONObject).has("users"))

        // obfsType is padded and mixed-case and is still recognised: the obfs password lands in
        // finalmask udp[0], while the auth and the TLS server name (defaulting to the address) go
        // into streamSettings under xray's 'hysteria' protocol.
        val hy2 = build(base.copy(protocol = ProxyProtocol.HYSTERIA2, password = "auth", obfsType = " Salamander ", obfsPassword = "ob")).proxy()
        assertEquals("hysteria", hy2.getString("protocol"))
        assertEquals("auth", hy2.path("streamSettings", "hysteriaSettings", "auth"))
        assertEquals("vpn.example", hy2.path("streamSettings", "tlsSettings", "serverName"))
        assertEquals("ob", hy2.path("streamSettings", "finalmask", "udp", "0", "settings", "password"))

        // The addresses are comma-separated with spaces; each one gets a /32 or /128 suffix
        // according to its family.
        val wg = build(base.copy(
            protocol = ProxyProtocol.WIREGUARD, wgPrivateKey = "priv", wgAddress = "10.0.0.2, fd00::2", wgPublicKey = "pub",
            wgPersistentKeepalive = 0, wgReserved = "1, 2, x", wgMtu = 1280,
        )).proxy().getJSONObject("settings")
        assertEquals("priv", wg.getString("secretKey"))
        assertEquals(listOf("10.0.0.2/32", "fd00::2/128"), wg.getJSONArray("address").strings())
        val peer = wg.path("peers", "0") as JSONObject
        assertEquals("vpn.example:443", peer.getString("endpoint"))
        // The peer routes all IPv4 and IPv6 traffic, and its endpoint is address:port.
        assertEquals(listOf("0.0.0.0/0", "::/0"), peer.getJSONArray("allowedIPs").strings())
        // A keepalive of 0 leaves keepAlive out.
        assertFalse(peer.has("keepAlive"))
        // The reserved entries are trimmed, and the unparsable 'x' becomes 0.
        assertEquals(listOf("1", "2", "0"), wg.getJSONArray("reserved").strings())
        assertEquals(1280, wg.getInt("mtu"))
    }

    @Test
    fun `transports and their security settings`() {
        // spiderX arrives percent-encoded and is decoded. The fingerprint defaults to chrome and
        // the server name to the address, and the public key is written under both password and
        // publicKey.
        val reality = build(base.copy(security = "reality", publicKey = "pk", shortId = "ab", spiderX = "%2Fpath")).proxy()
        val rs = reality.path("streamSettings", "realitySettings") as JSONObject
        assertEquals(listOf("chrome", "vpn.example", "/path", "pk", "pk"),
            listOf("fingerprint", "serverName", "spiderX", "password", "publicKey").map { rs.getString(it) })

        val grpc = build(base.copy(network = "grpc", serviceName = "svc")).proxy()
        assertEquals("svc", grpc.path("streamSettings", "grpcSettings", "serviceName"))

        // The network name is matched without regard to case; in extra, sessionKey becomes
        // SessionIDKey, and sessionPlacement is missing from the result.
        val xhttp = build(base.copy(network = "XHTTP", extra = """{"sessionKey":"k","SessionIDPlacement":"p","sessionPlacement":"q"}""")).proxy()
        val extra = xhttp.path("streamSettings", "xhttpSettings", "extra") as JSONObject
        assertEquals(mapOf("SessionIDKey" to "k", "SessionIDPlacement" to "p"), extra.toMap())

        // KCP gets MTU 1350 by default and carries the header type.
        val kcp = build(base.copy(network = "kcp", headerType = "wechat-video")).proxy()
        assertEquals(listOf("1350", "wechat-video"), listOf(kcp.path("streamSettings", "kcpSettings", "mtu").toString(),
            kcp.path("streamSettings", "kcpSettings", "header", "type").toString()))

        // An http header on TCP puts the server address into the Host request header.
        val tcp = build(base.copy(headerType = "http")).proxy()
        assertEquals("vpn.example", tcp.path("streamSettings", "tcpSettings", "header", "request", "headers", "Host", "0"))

        // Mux only where it is allowed: not with a flow, not for xhttp.
        val mux = ConnectionOptions(muxEnabled = true)
        assertTrue(build(base, options = mux).proxy().has("mux"))
        assertFalse(build(base.copy(flow = "xtls-rprx-vision"), options = mux).proxy().has("mux"))
        assertFalse(build(base.copy(network = "xhttp"), options = mux).proxy().has("mux"))

        // Fragment: a freedom outbound the TLS stream dials through.
        val fragmented = build(base.copy(security = "tls"), options = ConnectionOptions(fragmentEnabled = true, fragmentLength = "50-60"))
        assertEquals("fragment", fragmented.proxy().path("streamSettings", "sockopt", "dialerProxy"))
        // single() also asserts that there is exactly one fragment outbound.
        val fragmentOut = fragmented.getJSONArray("outbounds").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.single { it.optString("tag") == "fragment" }
        assertEquals("50-60", fragmentOut.path("settings", "fragment", "length"))
    }

    @Test
    fun `routing follows the profile's order, geo filter and default, and DNS its servers`() {
        // With geoEnabled=false below, the padded geosite entry is dropped and only the domain:
        // rule is left among the direct domains.
        val profile = RoutingProfile(
            name = "p", proxyByDefault = false, domainStrategy = DomainStrategy.IP_IF_NON_MATCH, routeOrder = RouteOrder.DIRECT_PROXY_BLOCK,
            directDomains = listOf(" geosite:cn ", "domain:local.example"), proxyIps = listOf("1.2.3.0/24"), blockDomains = listOf("ads.example"),
            remoteDns = "9.9.9.9", remoteDnsType = "DoH", domesticDns = "77.88.8.8", domesticDomains = listOf("domain:ru"),
            hosts = mapOf("my.host" to "10.1.1.1"), hostEntries = listOf("blocked.example"),
        )
        val config = build(base, profile, ConnectionOptions(geoEnabled = false))
        val routing = config.getJSONObject("routing")
        assertEquals("IPIfNonMatch", routing.getString("domainStrategy"))
        val rules = routing.getJSONArray("rules").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // An api rule comes before every profile rule.
        assertEquals("api", rules.first().getString("outboundTag"))
        // Keeps domain rules and any ip rule not sent to block, so only the profile's own rules in
        // the three groups remain for the order check.
        val profileRules = rules.filter { it.has("domain") || (it.has("ip") && it.optString("outboundTag") != "block") }
        // The rule groups follow RouteOrder.DIRECT_PROXY_BLOCK: direct, then proxy, then block.
        assertEquals(listOf("direct" to "[\"domain:local.example\"]", "proxy" to "[\"1.2.3.0/24\"]", "block" to "[\"ads.example\"]"),
            profileRules.map { it.getString("outboundTag") to (it.optJSONArray("domain") ?: it.getJSONArray("ip")).toString() })
        // proxyByDefault=false ends the rules with a catch-all that sends all TCP and UDP to
        // direct.
        assertEquals("tcp,udp" to "direct", rules.last().let { it.getString("network") to it.getString("outboundTag") })

        val dns = config.getJSONObject("dns")
        assertEquals("10.1.1.1", dns.path("hosts", "my.host"))
        assertEquals("127.0.0.1", dns.path("hosts", "blocked.example"))
        // The DoH remote resolver comes first, and the domestic one second with its own tag.
        assertEquals("https://9.9.9.9/dns-query", dns.path("servers", "0"))
        val domestic = dns.path("servers", "1") as JSONObject
        assertEquals(listOf("77.88.8.8", "domestic_dns"), listOf(domestic.getString("address"), domestic.getString("tag")))
        assertEquals("UseIPv4", dns.getString("queryStrategy"))

        // Without a profile: the public resolvers, no catch-all to direct; fake DNS adds its pool and sniffing.
        val plain = build(base, options = ConnectionOptions(fakeDns = true, forceFakeDns = true))
        // fakedns comes first as an object, followed by the two plain resolvers.
        assertEquals(listOf("{\"address\":\"fakedns\"}", "1.1.1.1", "8.8.8.8"), plain.getJSONObject("dns").getJSONArray("servers").strings())
        assertEquals("198.19.0.0/16", plain.path("fakedns", "0", "ipPool"))
        // Sniffing on the first inbound overrides destinations from fakedns too.
        assertTrue((plain.path("inbounds", "0", "sniffing", "destOverride") as JSONArray).strings().contains("fakedns"))
        assertEquals("proxy", plain.proxy().getString("tag"))
    }

    @Test
    fun `a provider's full xray JSON becomes the local config, and failover configs one per outbound`() {
        // The provider config has its own http inbound on all interfaces, p2 chained through p1 by
        // proxySettings, and a wildcard domain rule.
        val provider = """{
          "inbounds":[{"tag":"http","protocol":"http","listen":"0.0.0.0","port":8080}],
          "outbounds":[
            {"tag":"p1","protocol":"vless","settings":{"vnext":[{"address":"1.1.1.1","port":443,"users":[{"id":"u"}]}]},
             "streamSettings":{"network":"tcp","security":"reality"}},
            {"tag":"p2","protocol":"trojan","settings":{"servers":[{"address":"2.2.2.2","port":443,"password":"x"}]},
             "streamSettings":{"network":"tcp","security":"tls"},"proxySettings":{"tag":"p1"}},
            {"tag":"direct","protocol":"freedom"}],
          "routing":{"rules":[{"type":"field","domain":["domain:*.corp.example"],"outboundTag":"direct"}]}}"""
        val profile = RoutingProfile(name = "p", blockDomains = listOf("ads.example"))
        // Only the local port 10808, the profile and the 'user' credentials are checked below; the
        // other positional values are passed as they stand.
        val local = JSONObject(ConfigBuilder.buildConfig(
            provider, 10808, "warning", null, profile, "1.1.1.1", null, false, true, "user", "pass",
            false, false, false, false, false, null, false, "proxy", emptyList(),
        ))
        val inbounds = local.getJSONArray("inbounds").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // The provider's inbound is rebound to loopback.
        assertEquals("127.0.0.1", inbounds[0].getString("listen"))
        // No socks/mixed inbound of its own: the mixed one on the local port, with the credentials.
        val mixed = inbounds.single { it.optString("tag") == "mixed-in" }
        assertEquals(10808, mixed.getInt("port"))
        assertEquals("password", mixed.path("settings", "auth"))
        assertEquals("user", mixed.path("settings", "accounts", "0", "user"))
        // An api inbound is also expected, on port 10813.
        assertTrue(inbounds.any { it.optString("tag") == "api-in" && it.optInt("port") == 10813 })
        // proxySettings became a dialer proxy; the provider's rule keeps its place before the profile's.
        assertEquals("p1", local.path("outbounds", "1", "streamSettings", "sockopt", "dialerProxy"))
        val rules = local.getJSONObject("routing").getJSONArray("rules").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // The provider's wildcard domain:*.corp.example comes back as an escaped regexp rule.
        val own = rules.indexOfFirst { it.optJSONArray("domain")?.getString(0) == "regexp:.*\\.corp\\.example" }
        val block = rules.indexOfFirst { it.optJSONArray("domain")?.getString(0) == "ads.example" }
        // The provider's rule stays ahead of the profile's block rule.
        assertTrue(own in 0 until block, "rules: $rules")
        assertEquals("block", rules[block].getString("outboundTag"))

        // One config per proxy outbound, here two: one for p1 and one for p2.
        val failover = ConfigBuilder.generateConfigs(provider).map { JSONObject(it) }
        // Each config routes by its own two rules (DNS, then the inbound to the chosen outbound):
        // the provider's rule names an outbound the config does not hold.
        assertEquals(listOf(listOf("dns-out", "p1"), listOf("dns-out", "p2")), failover.map { c ->
            c.getJSONObject("routing").getJSONArray("rules").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("outboundTag") } }
        })
        // Each keeps its dialer chain: p2's config also carries p1.
        assertEquals(listOf("p2", "p1", "dns-out"), failover[1].getJSONArray("outbounds").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("tag") } }.filter { it != "direct" })
    }
}

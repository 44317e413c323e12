/*
 * Exercises ConfigParser on every link scheme it accepts, on AmneziaWG conf text and on JSON
 * client configs, checking each parsed field against the values written into the input. One parser
 * instance serves all tests. parse takes a single link and returns a server or null. parseConfig
 * takes conf text plus a subscription id, and parseJsonConfigs takes a JSON array and returns a
 * list. Rejected input is asserted to give null or an empty list, never an exception.
 */
package llc.itdev.incy.importer

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.domain.model.ProxyProtocol

class ConfigParserTest {
    private val parser = ConfigParser()
    /**
     * Encodes the UTF-8 bytes with the standard padded Base64 alphabet, the way vmess, ss, socks
     * and amneziawg payloads are wrapped here.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    @Test
    fun `vless and trojan links fill transport and TLS or REALITY fields`() {
        // A REALITY setup over gRPC: pbk fills publicKey, sid fills shortId, spx fills spiderX and
        // fp fills fingerprint; the !! fails the test at once on a null result.
        val c = parser.parse(
            "vless://11111111-2222-3333-4444-555555555555@example.com:443?type=grpc&security=reality" +
                "&sni=www.site.org&fp=chrome&pbk=PUBKEY&sid=ab12&spx=%2Fx&serviceName=svc&mode=multi" +
                "&flow=xtls-rprx-vision&encryption=none#My%20server"
        )!!
        assertEquals(ProxyProtocol.VLESS, c.protocol)
        // The port is compared as a string so all three values fit in one list assertion.
        assertEquals(listOf("example.com", "443", "11111111-2222-3333-4444-555555555555"), listOf(c.address, c.port.toString(), c.uuid))
        assertEquals(listOf("grpc", "reality", "www.site.org", "chrome", "PUBKEY", "ab12", "/x", "svc", "multi", "xtls-rprx-vision"),
            listOf(c.network, c.security, c.sni, c.fingerprint, c.publicKey, c.shortId, c.spiderX, c.serviceName, c.mode, c.flow))
        // The fragment after '#' is percent-decoded, so "My%20server" becomes "My server".
        assertEquals("My server", c.name)

        // The bracketed IPv6 host comes back without brackets, alpn is split on commas into a
        // list, and allowInsecure=1 becomes true.
        val ws = parser.parse("vless://id@[2001:db8::1]:8443?type=ws&security=tls&host=cdn.org&path=%2Fws&alpn=h2,http/1.1&allowInsecure=1")!!
        assertEquals(listOf("2001:db8::1", "ws", "cdn.org", "/ws"), listOf(ws.address, ws.network, ws.host, ws.path))
        assertEquals(listOf("h2", "http/1.1"), ws.alpn)
        assertEquals(true, ws.allowInsecure)

        // Trojan carries the password in the user part: "p%40ss" decodes to "p@ss" and is also
        // stored as uuid. Security is tls although the link names none.
        val t = parser.parse("trojan://p%40ss@t.example:443?sni=t.example&type=tcp#T")!!
        assertEquals(listOf("TROJAN", "p@ss", "p@ss", "tls", "t.example"), listOf(t.protocol.name, t.password, t.uuid, t.security, t.sni))

        // No credential, no port, a port out of range, an unknown scheme: nothing.
        listOf("vless://@h:443", "vless://id@h", "vless://id@h:70000", "trojan://h:443", "http://h:443", "vless:/", "")
            .forEach { assertNull(parser.parse(it), it) }
    }

    @Test
    fun `vmess reads the shared JSON and its per-transport field reuse`() {
        // Every value is a string; with net "grpc", "type" is read as the gRPC mode and "path" as
        // the service name, so path itself stays null.
        val json = """{"v":"2","ps":"VM","add":"vm.example","port":"8443","id":"abc-id","aid":"0","scy":"",""" +
            """"net":"grpc","type":"multi","host":"","path":"grpcsvc","tls":"tls","sni":"vm.example","fp":"firefox"}"""
        val c = parser.parse("vmess://" + b64(json))!!
        // An empty "scy" comes back as encryption "auto", and the string "8443" becomes the
        // numeric port.
        assertEquals(listOf("VMESS", "VM", "vm.example", "8443", "abc-id", "auto", "grpc", "tls"),
            listOf(c.protocol.name, c.name, c.address, c.port.toString(), c.uuid, c.encryption, c.network, c.security))
        assertEquals(listOf("grpcsvc", "multi", null, "firefox"), listOf(c.serviceName, c.mode, c.path, c.fingerprint))
        assertEquals(0, c.alterId)

        // A non-numeric port rejects the whole entry rather than giving a partial server.
        assertNull(parser.parse("vmess://" + b64("""{"add":"h","port":"x","id":"i"}""")))
        assertNull(parser.parse("vmess://not-base64-json"))
    }

    @Test
    fun `shadowsocks in both forms, socks with and without auth, hysteria2`() {
        // SIP002 form: only "method:password" is Base64 and host and port stay plain. The password
        // keeps its colon ("pa:ss"), so the split happens at the first colon only.
        val sip = parser.parse("ss://" + b64("aes-256-gcm:pa:ss") + "@ss.example:8388#SS")!!
        // Legacy form: method, password, host and port all sit inside the Base64 blob, with only
        // the name after '#'.
        val legacy = parser.parse("ss://" + b64("chacha20-ietf-poly1305:pw@1.2.3.4:8389") + "#Old")!!
        assertEquals(listOf("SHADOWSOCKS", "aes-256-gcm", "pa:ss", "ss.example", "8388", "SS"),
            listOf(sip.protocol.name, sip.method, sip.password, sip.address, sip.port.toString(), sip.name))
        assertEquals(listOf("chacha20-ietf-poly1305", "pw", "1.2.3.4", "8389"), listOf(legacy.method, legacy.password, legacy.address, legacy.port.toString()))
        // A user part with no colon cannot be split into method and password, so no server
        // results.
        assertNull(parser.parse("ss://" + b64("nocolon") + "@h:1"))

        // The Base64 user part "user:secret" is split into uuid (the user name) and password.
        val s = parser.parse("socks://" + b64("user:secret") + "@127.0.0.1:1080#S")!!
        assertEquals(listOf("SOCKS", "user", "secret"), listOf(s.protocol.name, s.uuid, s.password))
        // socks5 is accepted as well; with no user part, uuid is the empty string and password is
        // null.
        val open = parser.parse("socks5://10.0.0.1:1080")!!
        assertEquals(listOf("", null), listOf(open.uuid, open.password))

        // hy2 and hysteria2 both give HYSTERIA2: auth becomes password, insecure=1 becomes
        // allowInsecure, obfs-password and pinSHA256 fill their own fields, and security reads
        // tls.
        val h = parser.parse("hy2://auth1@hy.example:443?sni=real.sni&insecure=1&obfs=salamander&obfs-password=ob&pinSHA256=AB#H")!!
        val h2 = parser.parse("hysteria2://auth1@hy.example:443")!!
        assertEquals(listOf("HYSTERIA2", "auth1", "real.sni", "salamander", "ob", "AB", "tls"),
            listOf(h.protocol.name, h.password, h.sni, h.obfsType, h.obfsPassword, h.pinnedPeerCertSha256, h.security))
        assertEquals(true, h.allowInsecure)
        assertEquals(ProxyProtocol.HYSTERIA2, h2.protocol)
        // A hysteria2 link without an auth part is refused.
        assertNull(parser.parse("hy2://hy.example:443"))
    }

    @Test
    fun `wireguard links and conf text, amneziawg keeps the conf the core runs`() {
        // Percent escapes in keys are decoded ("PRIV%2Bkey%3D" becomes "PRIV+key="), so Base64
        // keys keep their + and =. address, reserved and allowedips stay comma-joined strings.
        val wg = parser.parse("wireguard://PRIV%2Bkey%3D@wg.example:51820?publickey=PUB%3D&address=10.0.0.2/32,fd00::2/128" +
            "&reserved=1,2,3&mtu=1280&presharedkey=PSK&allowedips=0.0.0.0/0&keepalive=25#WG")!!
        assertEquals(listOf("WIREGUARD", "PRIV+key=", "PUB=", "10.0.0.2/32,fd00::2/128", "1,2,3", "PSK", "0.0.0.0/0"),
            listOf(wg.protocol.name, wg.wgPrivateKey, wg.wgPublicKey, wg.wgAddress, wg.wgReserved, wg.wgPresharedKey, wg.wgAllowedIPs))
        assertEquals(listOf(1280, 25, 51820), listOf(wg.wgMtu, wg.wgPersistentKeepalive, wg.port))
        // Without publickey there is no peer, and the link gives null.
        assertNull(parser.parse("wg://PRIV@wg.example:51820?address=10.0.0.2/32"), "no peer public key")

        // Junk parameters such as jc are not separate fields; they go into the generated conf
        // text.
        val awg = parser.parse("awg://PRIV@a.example:51820?publickey=PUB&address=10.8.0.2/32&jc=4&jmin=40&h1=1#A")!!
        assertEquals(ProxyProtocol.AMNEZIAWG, awg.protocol)
        // The generated conf uses "Key = value" lines, with Endpoint built from host and port.
        assertTrue(awg.amneziaConfText!!.contains("Jc = 4") && awg.amneziaConfText!!.contains("Endpoint = a.example:51820"))

        // AllowedIPs here has a space after the comma, which the parser must drop.
        val conf = "[Interface]\nPrivateKey = K1\nAddress = 10.1.0.2/32\nJc = 3\n\n[Peer]\nPublicKey = P1\nEndpoint = c.example:443\nAllowedIPs = 0.0.0.0/0, ::/0\n"
        assertTrue(ConfigParser.isSingleConfig(conf))
        // The same conf arrives two ways: Base64 inside an amneziawg link, and as raw text with a
        // subscription id through parseConfig.
        val fromB64 = parser.parse("amneziawg://" + b64(conf) + "#Conf")!!
        val fromText = parser.parseConfig(conf, "sub-1")!!
        listOf(fromB64, fromText).forEach {
            assertEquals(listOf("AMNEZIAWG", "K1", "P1", "c.example", "0.0.0.0/0,::/0"),
                listOf(it.protocol.name, it.wgPrivateKey, it.wgPublicKey, it.address, it.wgAllowedIPs))
        }
        // The link's fragment names the first server, while parseConfig stamps the given
        // subscription id on the second.
        assertEquals(listOf("Conf", "sub-1"), listOf(fromB64.name, fromText.subscriptionId))
        assertFalse(ConfigParser.isSingleConfig("vless://a@b:1"))
    }

    @Test
    fun `JSON configs give one server per readable entry`() {
        val array = """[
          {"remarks":"J1","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"j1.example","port":443,
            "users":[{"id":"u1","encryption":"none","flow":"xtls-rprx-vision"}]}]},
            "streamSettings":{"network":"ws","security":"tls","tlsSettings":{"serverName":"sni1","alpn":["h2"]},
            "wsSettings":{"path":"/p","headers":{"Host":"h1"}}}},
            {"protocol":"freedom","tag":"fragment","settings":{"fragment":{"packets":"tlshello","length":"100-200","interval":"10-20"}}}]},
          {"outbounds":[{"protocol":"trojan","tag":"T2","settings":{"servers":[{"address":"j2.example","port":8443,"password":"pw2"}]},
            "streamSettings":{"network":"tcp","security":"reality","realitySettings":{"serverName":"r.sni","publicKey":"pk","shortId":"s"}}}]},
          {"outbounds":[{"protocol":"freedom"}]},
          "not an object"
        ]"""
        // Of four entries only two have a proxy outbound; the freedom-only object and the bare
        // string are skipped without error.
        val list = parser.parseJsonConfigs(array, "sub")
        assertEquals(2, list.size)
        val (a, b) = list
        // Name from "remarks", user fields from vnext, sni from tlsSettings.serverName, path and
        // Host from wsSettings, and the fragment fields from the separate freedom outbound tagged
        // "fragment".
        assertEquals(listOf("J1", "VLESS", "j1.example", "u1", "ws", "tls", "sni1", "/p", "h1", "tlshello", "100-200"),
            listOf(a.name, a.protocol.name, a.address, a.uuid, a.network, a.security, a.sni, a.path, a.host, a.fragmentPackets, a.fragmentLength))
        // With no remarks, the name falls back to the outbound tag "T2"; realitySettings fill sni
        // and publicKey, and the passed subscription id is stamped on each server.
        assertEquals(listOf("T2", "TROJAN", "pw2", "reality", "r.sni", "pk", "sub"),
            listOf(b.name, b.protocol.name, b.password, b.security, b.sni, b.publicKey, b.subscriptionId))
        // One JSON config object, re-serialised from the first array element, is also accepted by
        // parse.
        assertNotNull(parser.parse(array.lines().joinToString("").let { org.json.JSONArray(it).getJSONObject(0).toString() }))
        // Malformed JSON yields an empty list, not an exception.
        assertEquals(emptyList(), parser.parseJsonConfigs("[broken", null))
    }
}

package llc.itdev.incy.service

import java.net.InetAddress
import llc.itdev.incy.domain.model.ConnectionOptions
import llc.itdev.incy.platform.CoreController
import llc.itdev.incy.platform.PlatformInfo
import org.json.JSONArray
import org.json.JSONObject

object ConfigBuilder {

        fun generateSingleConfig(rawConfig: String): String {
            val config = ProxyChainRewriter.rewriteProxySettings(rawConfig)
            return try {
                val json = JSONObject(config)
                // With no outbounds array, the rewritten config is returned unchanged.
                val outbounds = json.optJSONArray("outbounds") ?: return config
                val knownProtocols = setOf("vless", "vmess", "trojan", "shadowsocks", "ss")
                val systemProtocols = setOf("freedom", "blackhole", "dns", "loopback")

                // Prefer the first outbound with a known protocol and TLS or REALITY security;
                // otherwise fall back to the first non-system outbound.
                var bestOutbound: JSONObject? = null
                var bestTag: String? = null
                var fallbackOutbound: JSONObject? = null
                var fallbackTag: String? = null

                // The first non-system outbound is the fallback. The loop stops at the first known
                // protocol using tls or reality.
                for (i in 0 until outbounds.length()) {
                    val ob = outbounds.getJSONObject(i)
                    val protocol = ob.optString("protocol", "").lowercase()
                    // System outbounds are never chosen as the proxy. They can still reach the
                    // output through buildOutbounds.
                    if (protocol in systemProtocols) continue

                    if (fallbackOutbound == null) {
                        fallbackOutbound = ob
                        fallbackTag = ob.optString("tag")
                    }

                    val stream = ob.optJSONObject("streamSettings")
                    val security = stream?.optString("security", "")?.lowercase() ?: ""
                    if (security in listOf("tls", "reality") && protocol in knownProtocols) {
                        bestOutbound = ob
                        bestTag = ob.optString("tag")
                        break
                    }
                }

                val outbound = bestOutbound ?: fallbackOutbound
                val tag = bestTag ?: fallbackTag

                // Both routing rules need a non-empty tag. Without an outbound or a tag, the
                // rewritten config is returned unchanged rather than a single-outbound one.
                if (outbound != null && !tag.isNullOrEmpty()) {
                    val singleJson = JSONObject()
                    singleJson.put("log", JSONObject().put("loglevel", "none"))

                    val inTag = "mixed-in"
                    val socksInbound = JSONObject()
                    socksInbound.put("tag", inTag)
                    // The port lands in 10000..59999. For example, a clock reading ending in
                    // 123456 ms gives 123456 % 50000 = 23456, so the port is 33456.
                    socksInbound.put("port", 10000 + (System.currentTimeMillis() % 50000).toInt())
                    socksInbound.put("listen", "127.0.0.1")
                    socksInbound.put("protocol", "mixed")
                    val settingsInbound = JSONObject()
                    settingsInbound.put("auth", "noauth")
                    settingsInbound.put("udp", true)
                    socksInbound.put("settings", settingsInbound)
                    singleJson.put("inbounds", JSONArray().put(socksInbound))

                    singleJson.put("outbounds", ProxyChainRewriter.buildOutbounds(json, outbound))

                    val dns = JSONObject()
                    val dnsServers = JSONArray()
                    dnsServers.put("1.1.1.1")
                    dnsServers.put("8.8.8.8")
                    dns.put("servers", dnsServers)
                    dns.put("queryStrategy", "UseIPv4")
                    singleJson.put("dns", dns)

                    val routing = JSONObject()
                    val rules = JSONArray()
                    // The port-53 rule comes before the inbound rule, so DNS traffic from the
                    // mixed inbound goes to "dns-out" instead of the chosen proxy tag.
                    rules.put(JSONObject().put("type", "field").put("port", "53").put("outboundTag", "dns-out"))
                    rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put(inTag)).put("outboundTag", tag))
                    routing.put("rules", rules)
                    singleJson.put("routing", routing)

                    singleJson.toString()
                } else {
                    config
                }
            } catch (e: Exception) {
                // If the text is not valid JSON or building fails, the rewritten config is still
                // returned.
                config
            }
        }

        /**
         * Builds a list of routed configs, one per selected outbound, so the caller can try each of them.
         */
        fun generateConfigs(rawConfig: String): List<String> {
            val config = ProxyChainRewriter.rewriteProxySettings(rawConfig)
            return try {
                val json = JSONObject(config)
                // rawConfig is passed instead of config, so generateSingleConfig repeats the proxy
                // rewrite on its own copy.
                val outbounds = json.optJSONArray("outbounds") ?: return listOf(generateSingleConfig(rawConfig))
                val knownProtocols = setOf("vless", "vmess", "trojan", "shadowsocks", "ss")
                val systemProtocols = setOf("freedom", "blackhole", "dns", "loopback")

                val candidates = mutableListOf<Pair<JSONObject, String>>()
                for (i in 0 until outbounds.length()) {
                    val ob = outbounds.getJSONObject(i)
                    val protocol = ob.optString("protocol", "").lowercase()
                    if (protocol in systemProtocols) continue
                    // Untagged outbounds get "proxy-$i" from their original index. Without it they
                    // would fail the non-empty tag rule that generateSingleConfig applies.
                    val tag = ob.optString("tag").ifEmpty { "proxy-$i" }
                    candidates.add(ob to tag)
                }

                // With zero or one candidate there is nothing to fail over between, so the
                // single-config path decides the result.
                if (candidates.size <= 1) {
                    return listOf(generateSingleConfig(rawConfig))
                }

                // Keeps only known protocols secured by tls or reality. If none qualify, every
                // non-system candidate is used instead.
                val preferred = candidates.filter { (ob, _) ->
                    val protocol = ob.optString("protocol", "").lowercase()
                    val security = ob.optJSONObject("streamSettings")?.optString("security", "")?.lowercase() ?: ""
                    protocol in knownProtocols && security in listOf("tls", "reality")
                }.ifEmpty { candidates }

                // Cap the number of failover configs.
                val maxConfigs = 10
                // With more than ten preferred entries, picks are spread evenly. For example, 25
                // entries give step 2.5 and take indices 0, 2, 5, 7, 10, 12, 15, 17, 20, 22. The
                // first entry is always kept.
                val limited = if (preferred.size <= maxConfigs) {
                    preferred
                } else {
                    // Spread selection evenly across the list.
                    val step = preferred.size / maxConfigs.toDouble()
                    (0 until maxConfigs).map { tagIndex ->
                        preferred[(tagIndex * step).toInt()]
                    }
                }

                limited.map { (ob, tag) ->
                    val singleJson = JSONObject()
                    singleJson.put("log", JSONObject().put("loglevel", "none"))

                    val inTag = "mixed-in"
                    val socksInbound = JSONObject()
                    socksInbound.put("tag", inTag)
                    socksInbound.put("port", 10000 + (System.currentTimeMillis() % 50000).toInt())
                    socksInbound.put("listen", "127.0.0.1")
                    socksInbound.put("protocol", "mixed")
                    val settingsInbound = JSONObject()
                    settingsInbound.put("auth", "noauth")
                    settingsInbound.put("udp", true)
                    socksInbound.put("settings", settingsInbound)
                    singleJson.put("inbounds", JSONArray().put(socksInbound))

                    singleJson.put("outbounds", ProxyChainRewriter.buildOutbounds(json, ob))

                    val dns = JSONObject()
                    val dnsServers = JSONArray()
                    dnsServers.put("1.1.1.1")
                    dnsServers.put("8.8.8.8")
                    dns.put("servers", dnsServers)
                    dns.put("queryStrategy", "UseIPv4")
                    singleJson.put("dns", dns)

                    val routing = JSONObject()
                    val rules = JSONArray()
                    rules.put(JSONObject().put("type", "field").put("port", "53").put("outboundTag", "dns-out"))
                    rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put(inTag)).put("outboundTag", tag))
                    routing.put("rules", rules)
                    singleJson.put("routing", routing)

                    singleJson.toString()
                }
            } catch (e: Exception) {
                // Any failure here falls back to a one-element list built by the single-config
                // path.
                listOf(generateSingleConfig(rawConfig))
            }
        }

        /**
         * Rename extra keys (sessionKey → SessionIDKey, sessionPlacement → SessionIDPlacement).
         */
        private fun sanitizeExtra(streamSettings: JSONObject?) {
            val extra = streamSettings?.optJSONObject("extra") ?: return
            renameSessionKeys(extra)
        }

        private fun renameKey(obj: JSONObject, oldKey: String, newKey: String) {
            // An existing new key wins over the old one. The old key is always removed, so a
            // conflicting old value is dropped.
            if (obj.has(oldKey) && !obj.has(newKey)) {
                obj.put(newKey, obj.get(oldKey))
            }
            if (obj.has(oldKey)) obj.remove(oldKey)
        }

        private fun renameSessionKeys(extra: JSONObject) {
            renameKey(extra, "sessionKey", "SessionIDKey")
            renameKey(extra, "sessionPlacement", "SessionIDPlacement")
        }

        private fun buildTunInbound(options: ConnectionOptions, v2rayStatistics: Boolean): JSONObject {
            val tunDevice = if (PlatformInfo.isMac) "utun244" else CoreController.TUN_DEVICE

            val gateway = JSONArray().apply {
                put(options.address)
                if (options.ipVersion == "ipv6" && options.ipv6Address != null) {
                    put(options.ipv6Address)
                }
            }
            val settings = JSONObject().apply {
                put("name", tunDevice)
                // An unset MTU becomes 8500.
                put("mtu", options.mtu ?: 8500)
                put("gateway", gateway)
                // DNS resolvers for the TUN device.
                put("dns", JSONArray().apply {
                    resolveDnsServers(options).forEach { put(it) }
                })
                // The system routing table entries are added only on Windows. "::/0" is included
                // only when ipVersion is "ipv6".
                if (PlatformInfo.isWindows) {
                    val autoSystemRoutes = JSONArray().apply {
                        put("0.0.0.0/0")
                        if (options.ipVersion == "ipv6") {
                            put("::/0")
                        }
                    }
                    put("autoSystemRoutingTable", autoSystemRoutes)
                }
                put("autoOutboundsInterface", "auto")
            }
            return JSONObject().apply {
                put("tag", "tun-in")
                put("protocol", "tun")
                put("settings", settings)
                put("sniffing", JSONObject().apply {
                    // Sniffing is on when either flag is set. Statistics alone add only "fakedns"
                    // and switch to metadata-only sniffing, and statistics also turn routeOnly
                    // off.
                    put("enabled", options.sniffing || v2rayStatistics)
                    put("destOverride", JSONArray().apply {
                        if (options.sniffing) {
                            put("quic")
                            put("tls")
                            put("http")
                        }
                        if (v2rayStatistics) {
                            put("fakedns")
                        }
                    })
                    put("metadataOnly", !options.sniffing && v2rayStatistics)
                    put("routeOnly", !v2rayStatistics)
                })
            }
        }

        private fun resolveDnsServers(options: ConnectionOptions): List<String> {
            val dnsList = mutableListOf<String>()
            extractHost(options.primaryDns)?.let { dnsList.add(it) }
            extractHost(options.secondaryDns)?.let { dnsList.add(it) }
            if (dnsList.isEmpty()) {
                dnsList.add("1.1.1.1")
                dnsList.add("8.8.8.8")
            }
            return dnsList
        }

        private fun buildSocketOptions(options: ConnectionOptions): JSONObject? {
            val hasBindInterface = options.bindInterface != null
            val hasMark = options.routingMark > 0
            // Returns null when there is no bind interface and the routing mark is zero or
            // negative. A mark is written only when positive.
            if (!hasBindInterface && !hasMark) return null

            return JSONObject().apply {
                options.bindInterface?.let { put("interface", it) }
                if (hasMark) {
                    put("mark", options.routingMark)
                }
            }
        }

        private fun filterNonGeoEntries(enableV2Rayar: Boolean, formated: List<String>): List<String> {
            // Entries are trimmed and blanks dropped before the prefix filter. Prefixes match
            // case-insensitively.
            val cleaned = formated.map { it.trim() }.filter { it.isNotEmpty() }
            return if (enableV2Rayar) {
                cleaned.filterNot {
                    it.startsWith("geosite:", ignoreCase = true) ||
                        it.startsWith("geoip:", ignoreCase = true) ||
                        it.startsWith("ext:", ignoreCase = true)
                }
            } else {
                cleaned
            }
        }

        private fun isValidIpAddress(value: String): Boolean {
            if (value.isEmpty()) return false
            return try {
                InetAddress.getByName(value)
                // A value is accepted only if getByName does not throw and every character is a
                // hex digit, dot or colon.
                val isIpLiteral = value.all { it.isDigit() || it == '.' || it == ':' || it in 'a'..'f' || it in 'A'..'F' }
                isIpLiteral
            } catch (e: Exception) {
                false
            }
        }
}

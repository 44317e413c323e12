package llc.itdev.incy.service

import java.util.Random
import llc.itdev.incy.domain.model.ConnectionOptions
import llc.itdev.incy.domain.model.DomainStrategy
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.RouteOrder
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Собирает JSON-конфигурацию Xray из параметров подключения,
 * профиля маршрутизации и локальных настроек.
 */
object ConfigBuilder {


    fun buildConfig(
        config: VLESSConfig,
        profile: RoutingProfile?,
        options: ConnectionOptions,
        premium: SubscriptionConfig.PremiumSettings? = null
    ): String {
        val xrayConfig = JSONObject()
        // Fake DNS is on when either the local option or the profile asks for it, and this single
        // flag drives sniffing, the fakedns pool and the sniffing flags below.
        val fakeDnsActive = options.fakeDns || profile?.fakeDns == true

        val log = JSONObject()
        log.put("loglevel", options.logLevel)
        // A log file is written only when logging is not "none"; access logging is then turned off
        // so only errors reach the file.
        if (options.logLevel != "none") {
            options.logFile?.let {
                log.put("error", it)
                log.put("access", "none")
            }
        }
        xrayConfig.put("log", log)

        val tagChars = "abcdefghijklmnopqrstuvwxyz0123456789"
        val random = Random(System.nanoTime())
        // The inbound tag is "in-" plus 6 random characters from 36, for example "in-k3x9qa". It
        // changes on every build, so none of the rules built here refer to it.
        val socksTag = "in-" + (1..6).map { tagChars[random.nextInt(tagChars.length)] }.joinToString("")

        val inbounds = JSONArray()

        val socksInbound = JSONObject()
        socksInbound.put("tag", socksTag)
        socksInbound.put("port", options.localPort)
        socksInbound.put("listen", if (options.listenAll) "0.0.0.0" else "127.0.0.1")
        socksInbound.put("protocol", "mixed")

        val socksSettings = JSONObject()
        // Both user and password must be non-empty; a user without a password gives an open
        // "noauth" inbound.
        val hasAuth = !options.proxyUser.isNullOrEmpty() && !options.proxyPass.isNullOrEmpty()
        if (hasAuth) {
            socksSettings.put("auth", "password")
            val accounts = JSONArray()
            val user = JSONObject()
            user.put("user", options.proxyUser)
            user.put("pass", options.proxyPass)
            accounts.put(user)
            socksSettings.put("accounts", accounts)
        } else {
            socksSettings.put("auth", "noauth")
        }
        socksSettings.put("udp", !options.udpDisabled)
        socksInbound.put("settings", socksSettings)

        val sniffing = JSONObject()
        // Sniffing is forced on with fake DNS, because the fake address has to be mapped back to a
        // domain.
        sniffing.put("enabled", options.sniffing || fakeDnsActive)
        val destOverride = JSONArray()
        if (options.sniffing) {
            destOverride.put("http")
            destOverride.put("tls")
            destOverride.put("quic")
        }
        if (fakeDnsActive) destOverride.put("fakedns")
        sniffing.put("destOverride", destOverride)
        // Sniffing reads only metadata when fake DNS alone asked for it.
        sniffing.put("metadataOnly", !options.sniffing && fakeDnsActive)
        // With fake DNS the sniffed domain must rewrite the destination, so routeOnly is off;
        // otherwise sniffing only feeds routing.
        sniffing.put("routeOnly", !fakeDnsActive)
        socksInbound.put("sniffing", sniffing)

        // The TUN inbound, when present, goes before the mixed inbound.
        if (options.tunEnabled) {
            inbounds.put(buildTunInbound(options, fakeDnsActive))
        }
        inbounds.put(socksInbound)
        xrayConfig.put("inbounds", inbounds)

        // В режиме цепочки через прокси direct идёт первым аутбаундом
        val chainActive = options.chainEnabled && options.chainNodes.isNotEmpty() && options.chainMode == "proxy"
        val outbounds = JSONArray()
        // Xray sends unmatched traffic to the first outbound, so this order decides the default:
        // direct in proxy-chain mode, the proxy outbound otherwise.
        if (chainActive) {
            val direct = JSONObject()
            direct.put("tag", "direct")
            direct.put("protocol", "freedom")
            val directSettings = JSONObject()
            directSettings.put("ipsBlocked", JSONArray())
            direct.put("settings", directSettings)
            buildSocketOptions(options)?.let {
                direct.put("streamSettings", JSONObject().put("sockopt", it))
            }
            outbounds.put(direct)
            outbounds.put(buildOutbound(config, options))
        } else {
            outbounds.put(buildOutbound(config, options))
            val direct = JSONObject()
            direct.put("tag", "direct")
            direct.put("protocol", "freedom")
            val directSettings = JSONObject()
            directSettings.put("ipsBlocked", JSONArray())
            direct.put("settings", directSettings)
            buildSocketOptions(options)?.let {
                direct.put("streamSettings", JSONObject().put("sockopt", it))
            }
            outbounds.put(direct)
        }

        val blackhole = JSONObject()
        blackhole.put("tag", "block")
        blackhole.put("protocol", "blackhole")
        blackhole.put("settings", JSONObject())
        outbounds.put(blackhole)

        val dnsOut = JSONObject()
        dnsOut.put("tag", "dns-out")
        dnsOut.put("protocol", "dns")
        buildSocketOptions(options)?.let {
            dnsOut.put("streamSettings", JSONObject().put("sockopt", it))
        }
        outbounds.put(dnsOut)

        // The fragment outbound is added only for TLS or REALITY links and never for Hysteria2,
        // SOCKS, HTTP or WireGuard.
        if (options.fragmentEnabled
            && config.security in listOf("tls", "reality")
            && config.protocol !in listOf(ProxyProtocol.HYSTERIA2, ProxyProtocol.SOCKS, ProxyProtocol.HTTP, ProxyProtocol.WIREGUARD)
        ) {
            val fragmentOut = JSONObject()
            fragmentOut.put("tag", "fragment")
            fragmentOut.put("protocol", "freedom")
            val fragmentSettings = JSONObject()
            fragmentSettings.put("ipsBlocked", JSONArray())
            // Значения берутся из конфига, затем из премиум-настроек, затем из локальных настроек
            val fragmentBlock = JSONObject()
            // An empty string counts as unset and falls through to the next source.
            fragmentBlock.put("packets", config.fragmentPackets?.takeIf { it.isNotEmpty() } ?: premium?.fragmentPackets?.takeIf { it.isNotEmpty() } ?: options.fragmentPackets)
            fragmentBlock.put("length", config.fragmentLength?.takeIf { it.isNotEmpty() } ?: premium?.fragmentLength?.takeIf { it.isNotEmpty() } ?: options.fragmentLength)
            fragmentBlock.put("interval", config.fragmentInterval?.takeIf { it.isNotEmpty() } ?: premium?.fragmentInterval?.takeIf { it.isNotEmpty() } ?: options.fragmentInterval)
            fragmentSettings.put("fragment", fragmentBlock)

            if (!config.noises.isNullOrEmpty() || options.noiseEnabled) {
                val noisesArray = JSONArray()
                val noises = config.noises
                // Local noise settings apply only when the link brings no noises of its own.
                if (noises.isNullOrEmpty()) {
                    noisesArray.put(JSONObject().apply {
                        put("type", options.noiseType); put("packet", options.noisePacket); put("delay", options.noiseDelay)
                    })
                } else {
                    noises.forEach { noise ->
                        noisesArray.put(JSONObject().apply {
                            // An empty delay is left out rather than written as "".
                            put("type", noise.type); put("packet", noise.packet); if (noise.delay.isNotEmpty()) put("delay", noise.delay)
                        })
                    }
                }
                fragmentSettings.put("noises", noisesArray)
            }

            fragmentOut.put("settings", fragmentSettings)
            if (options.outInterface != null || options.outMark > 0) {
                val sockopt = JSONObject()
                options.outInterface?.let { sockopt.put("interface", it) }
                // Only a positive mark is written; zero means no mark.
                if (options.outMark > 0) sockopt.put("mark", options.outMark)
                fragmentOut.put("streamSettings", JSONObject().put("sockopt", sockopt))
            }
            outbounds.put(fragmentOut)
        }
        xrayConfig.put("outbounds", outbounds)

        xrayConfig.put("stats", JSONObject())

        val apiInbound = JSONObject()
        apiInbound.put("tag", "api")
        val apiServices = JSONArray()
        apiServices.put("StatsService")
        apiInbound.put("services", apiServices)
        xrayConfig.put("api", apiInbound)

        val inboundsArr = xrayConfig.getJSONArray("inbounds")
        val apiIn = JSONObject()
        apiIn.put("tag", "api-in")
        // The stats API always listens on loopback port 10813 and is appended after the other
        // inbounds.
        apiIn.put("port", 10813)
        apiIn.put("listen", "127.0.0.1")
        apiIn.put("protocol", "dokodemo-door")
        val apiInSettings = JSONObject()
        apiInSettings.put("address", "127.0.0.1")
        apiIn.put("settings", apiInSettings)
        inboundsArr.put(apiIn)

        val galaxy = options.geoEnabled
        val routing = JSONObject()
        val domainStrategy = profile?.domainStrategy?.let { strategy ->
            when (strategy) {
                DomainStrategy.AS_IS -> "AsIs"
                DomainStrategy.IP_IF_NON_MATCH -> "IPIfNonMatch"
                DomainStrategy.IP_ON_DEMAND -> "IPOnDemand"
            }
        } ?: "AsIs"
        routing.put("domainStrategy", domainStrategy)

        val rules = JSONArray()
        val apiRule = JSONObject()
        apiRule.put("type", "field")
        val apiInTags = JSONArray()
        apiInTags.put("api-in")
        apiRule.put("inboundTag", apiInTags)
        apiRule.put("outboundTag", "api")
        // Rules match in order, so stats traffic is caught first and never reaches a profile rule.
        rules.put(apiRule)

        val dnsTags = listOf("wg_bootstrap_dns" to "direct", "dns" to "proxy", "domestic_dns" to "direct")
        for ((dnsTag, dnsOutboundTag) in dnsTags) {
            val rule = JSONObject()
            rule.put("type", "field")
            val tags = JSONArray()
            tags.put(dnsTag)
            rule.put("inboundTag", tags)
            rule.put("outboundTag", dnsOutboundTag)
            rules.put(rule)
        }

        val e2oDnsRule = JSONObject()
        e2oDnsRule.put("type", "field")
        // Any traffic to port 53 goes to the DNS outbound before profile rules can route it
        // elsewhere.
        e2oDnsRule.put("port", "53")
        e2oDnsRule.put("outboundTag", "dns-out")
        rules.put(e2oDnsRule)

        profile?.let { prof ->
            val routeOrder = prof.routeOrder ?: RouteOrder.BLOCK_PROXY_DIRECT
            routeOrder.tags.forEach { ruleType ->
                val (domains, ips) = when (ruleType) {
                    "direct" -> prof.directDomains to prof.directIps
                    "block" -> prof.blockDomains to prof.blockIps
                    "proxy" -> prof.proxyDomains to prof.proxyIps
                    else -> null to null
                }
                if (domains != null && ips != null) {
                    // Entries are trimmed, blanks dropped and the galaxy filter applied; a list
                    // left empty adds no rule.
                    domains.map { it.trim() }.filter { it.isNotEmpty() }.filterGalaxyRules(galaxy).takeIf { it.isNotEmpty() }?.let {
                        rules.put(JSONObject().apply {
                            put("type", "field"); put("outboundTag", ruleType); put("domain", JSONArray(it))
                        })
                    }
                    ips.map { it.trim() }.filter { it.isNotEmpty() }.filterGalaxyRules(galaxy).takeIf { it.isNotEmpty() }?.let {
                        rules.put(JSONObject().apply {
                            put("type", "field"); put("outboundTag", ruleType); put("ip", JSONArray(it))
                        })
                    }
                }
            }

            prof.proxyIp.takeIf { isValidIpAddress(it) }?.let {
                rules.put(JSONObject().apply { put("ip", JSONArray().apply { put(it) }); put("outboundTag", "proxy"); put("type", "field") })
            }
            prof.directIp.takeIf { isValidIpAddress(it) }?.let {
                rules.put(JSONObject().apply { put("ip", JSONArray().apply { put(it) }); put("outboundTag", "direct"); put("type", "field") })
            }
        }

        rules.put(JSONObject().apply {
            put("type", "field"); put("outboundTag", "block"); put("ip", JSONArray().apply { put("224.0.0.0/4") })
        })

        options.directIps.takeIf { it.isNotEmpty() }?.let {
            rules.put(JSONObject().apply {
                put("type", "field"); put("outboundTag", "direct"); put("ip", JSONArray().apply { it.forEach { ip -> put(ip) } })
            })
        }

        // This catch-all sends everything left to direct; without it, unmatched traffic uses the
        // first outbound.
        if (profile != null && !profile.proxyByDefault) {
            rules.put(JSONObject().apply { put("type", "field"); put("network", "tcp,udp"); put("outboundTag", "direct") })
        }
        routing.put("rules", rules)
        xrayConfig.put("routing", routing)

        xrayConfig.put("dns", buildDnsConfig(config, profile, options))

        if (fakeDnsActive) {
            xrayConfig.put("fakedns", JSONArray().put(JSONObject().apply {
                // A /16 holds 65,536 addresses, and the pool uses 65,535 of them.
                put("ipPool", "198.19.0.0/16"); put("poolSize", 65535)
            }))
        }

        // The value is kept between 60 and 3000; 30 becomes 60 and 5000 becomes 3000.
        val connIdle = options.connIdle.coerceIn(60, 3000)
        xrayConfig.put("policy", JSONObject().apply {
            put("levels", JSONObject().apply {
                put("8", JSONObject().apply {
                    put("connIdle", connIdle); put("downlinkOnly", 4); put("handshake", 3)
                    put("uplinkOnly", 2); put("bufferSize", 3)
                    put("statsUserDownlink", false); put("statsUserUplink", false); put("statsUserOnline", false)
                })
            })
            put("system", JSONObject().apply {
                put("statsInboundDownlink", true); put("statsInboundUplink", true)
                put("statsOutboundDownlink", true); put("statsOutboundUplink", true)
            })
        })

        // Chain rules are applied only after the rule list is complete.
        if (options.chainEnabled) {
            applyRoutingRules(xrayConfig, buildRoutingRules(
                options.chainNodes,
                options.chainMode,
                outboundTagKey = "outboundTag",
                proxyTag = "proxy",
                directTag = "direct"
            ), options.chainMode)
        }

        // The patch runs after all rules and outbounds exist, and only when a profile is given.
        profile?.let { ConfigPatcher.patch(xrayConfig) }

        if (options.tunEnabled) {
            // This runs last, so its changes to direct traffic are not overwritten by the patch.
            applyForceIpToDirect(xrayConfig)
        }

        return xrayConfig.toString(2)
    }

}

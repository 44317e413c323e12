/*
 * Builds Xray JSON configurations in three ways. The first buildConfig works from a parsed server
 * config, a routing profile and connection options. The second rewrites a user-supplied config
 * string so it gains local inbounds, authentication, stats, profile DNS and routing, per-app rules
 * and TUN. generateSingleConfig and generateConfigs cut a full config down to one or several
 * single-outbound configs on a local mixed port. Both buildConfig overloads share buildOutbound
 * and the per-protocol builders for the server side, buildDnsConfig for DNS, and applyRoutingRules
 * plus ensureDirectOutbound for per-app rules; these run near the end because they prepend rules
 * and reorder outbounds. Tags such as "proxy", "direct", "block", "dns-out", "fragment", "api-in"
 * and the DNS tags link sections by name, and order inside arrays matters because Xray takes the
 * first outbound as default and applies the first matching routing rule.
 */
package llc.itdev.incy.service

import java.net.InetAddress
import java.net.URLDecoder
import java.util.Random
import llc.itdev.incy.domain.model.ConnectionOptions
import llc.itdev.incy.domain.model.DnsAddressResolver
import llc.itdev.incy.domain.model.DomainStrategy
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.RouteOrder
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.network.ServerAddresses
import llc.itdev.incy.platform.CoreController
import llc.itdev.incy.platform.ExecutableResolver
import llc.itdev.incy.platform.PlatformInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Собирает JSON-конфигурацию Xray из параметров подключения,
 * профиля маршрутизации и локальных настроек.
 */
object ConfigBuilder {

        /**
         * Protocols that are never taken as the proxy target when the second buildConfig picks a
         * core tag. The outbound's protocol is lowercased before the check, so a leading freedom
         * outbound tagged "direct" is skipped and the first real proxy outbound after it is
         * chosen.
         */
        private val SPECIAL_OUTBOUND_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")

    /**
     * Builds a complete config from scratch and returns it indented by two spaces. Sections are
     * written in a fixed order: log, inbounds (TUN if enabled, the mixed inbound, then api-in),
     * outbounds, stats and api, routing, dns, an optional fakedns pool and policy. After that come
     * chain rules, ConfigPatcher.patch when a profile is given, and ForceIP for TUN. These last
     * steps read the finished outbounds, inbounds and rules, so they must stay after those
     * sections are written.
     */
    fun buildConfig(
        config: VLESSConfig,
        profile: RoutingProfile?,
        options: ConnectionOptions,
        premium: SubscriptionConfig.PremiumSettings? = null
    ): String {
        val xrayConfig = JSONObject()
        // Fake DNS is on when either the options or the profile ask for it. This one flag drives
        // the sniffing destOverride list, the routeOnly and metadataOnly pair, the TUN sniffing
        // and the fakedns pool section further down.
        val fakeDnsActive = options.fakeDns || profile?.fakeDns == true

        val log = JSONObject()
        log.put("loglevel", options.logLevel)
        // With logLevel "none" no file is set even when logFile is given. Otherwise errors go to
        // the file and the access log is switched off.
        if (options.logLevel != "none") {
            options.logFile?.let {
                log.put("error", it)
                log.put("access", "none")
            }
        }
        xrayConfig.put("log", log)

        val tagChars = "abcdefghijklmnopqrstuvwxyz0123456789"
        val random = Random(System.nanoTime())
        // Six random characters from the alphabet above, e.g. "in-k3x9a0", seeded from
        // System.nanoTime so two builds usually differ. No rule in this method names the tag
        // directly; applyRoutingRules picks it up from the inbound itself when chain rules are
        // added.
        val socksTag = "in-" + (1..6).map { tagChars[random.nextInt(tagChars.length)] }.joinToString("")

        val inbounds = JSONArray()

        val socksInbound = JSONObject()
        socksInbound.put("tag", socksTag)
        socksInbound.put("port", options.localPort)
        // listenAll opens the local port on every interface; otherwise only loopback clients can
        // connect.
        socksInbound.put("listen", if (options.listenAll) "0.0.0.0" else "127.0.0.1")
        socksInbound.put("protocol", "mixed")

        val socksSettings = JSONObject()
        // Password auth needs both user and pass non-empty. With either one missing or empty the
        // inbound falls back to noauth rather than carrying half a credential.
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
        // UDP relay on the mixed inbound is simply the inverse of udpDisabled.
        socksSettings.put("udp", !options.udpDisabled)
        socksInbound.put("settings", socksSettings)

        val sniffing = JSONObject()
        // Two traced cases. With sniffing on and fake DNS off the result is destOverride
        // ["http","tls","quic"], metadataOnly false and routeOnly true. With sniffing off and fake
        // DNS on it is enabled true, destOverride ["fakedns"], metadataOnly true and routeOnly
        // false, so sniffing still runs for the fake DNS lookup.
        sniffing.put("enabled", options.sniffing || fakeDnsActive)
        val destOverride = JSONArray()
        if (options.sniffing) {
            destOverride.put("http")
            destOverride.put("tls")
            destOverride.put("quic")
        }
        if (fakeDnsActive) destOverride.put("fakedns")
        sniffing.put("destOverride", destOverride)
        sniffing.put("metadataOnly", !options.sniffing && fakeDnsActive)
        sniffing.put("routeOnly", !fakeDnsActive)
        socksInbound.put("sniffing", sniffing)

        // When TUN is enabled its inbound goes into the array ahead of the mixed inbound.
        if (options.tunEnabled) {
            inbounds.put(buildTunInbound(options, fakeDnsActive))
        }
        inbounds.put(socksInbound)
        xrayConfig.put("inbounds", inbounds)

        // В режиме цепочки через прокси direct идёт первым аутбаундом
        val chainActive = options.chainEnabled && options.chainNodes.isNotEmpty() && options.chainMode == "proxy"
        val outbounds = JSONArray()
        // Both branches build the same direct outbound: freedom with an empty ipsBlocked list and
        // the shared interface/mark socket options. Only its position changes. In proxy chain mode
        // direct leads, so connections matched by no rule leave directly and only the processes
        // named by the chain rules reach "proxy". Otherwise the outbound from buildOutbound leads
        // and takes unmatched traffic.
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

        // The "block" tag is the target of the profile's block rules and the fixed address-range
        // rule below; blackhole drops what it receives.
        val blackhole = JSONObject()
        blackhole.put("tag", "block")
        blackhole.put("protocol", "blackhole")
        blackhole.put("settings", JSONObject())
        outbounds.put(blackhole)

        // "dns-out" receives everything sent to port 53 through the port rule below, and it uses
        // the same interface/mark socket options as direct.
        val dnsOut = JSONObject()
        dnsOut.put("tag", "dns-out")
        dnsOut.put("protocol", "dns")
        buildSocketOptions(options)?.let {
            dnsOut.put("streamSettings", JSONObject().put("sockopt", it))
        }
        outbounds.put(dnsOut)

        // The fragment outbound is created only when fragmentation is on, the server uses TLS or
        // REALITY, and the protocol is none of the four excluded ones. buildStreamSettings points
        // dialerProxy at "fragment" under the same security test. buildOutbound never calls
        // buildStreamSettings for the excluded protocols, so every dialerProxy reference it writes
        // has this outbound as a target.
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
            // Each value falls back from the server config to the premium settings to the local
            // options. An empty string counts as unset at the first two levels. For example,
            // config "" and premium "" fall through to options.fragmentPackets, which is written
            // even when it is empty itself.
            fragmentBlock.put("packets", config.fragmentPackets?.takeIf { it.isNotEmpty() } ?: premium?.fragmentPackets?.takeIf { it.isNotEmpty() } ?: options.fragmentPackets)
            fragmentBlock.put("length", config.fragmentLength?.takeIf { it.isNotEmpty() } ?: premium?.fragmentLength?.takeIf { it.isNotEmpty() } ?: options.fragmentLength)
            fragmentBlock.put("interval", config.fragmentInterval?.takeIf { it.isNotEmpty() } ?: premium?.fragmentInterval?.takeIf { it.isNotEmpty() } ?: options.fragmentInterval)
            fragmentSettings.put("fragment", fragmentBlock)

            // Noises are added when the server config carries any or the local noise switch is on.
            // Config noises replace the single local noise entry completely, and a config noise
            // with an empty delay omits the delay key instead of writing "".
            if (!config.noises.isNullOrEmpty() || options.noiseEnabled) {
                val noisesArray = JSONArray()
                val noises = config.noises
                if (noises.isNullOrEmpty()) {
                    noisesArray.put(JSONObject().apply {
                        put("type", options.noiseType); put("packet", options.noisePacket); put("delay", options.noiseDelay)
                    })
                } else {
                    noises.forEach { noise ->
                        noisesArray.put(JSONObject().apply {
                            put("type", noise.type); put("packet", noise.packet); if (noise.delay.isNotEmpty()) put("delay", noise.delay)
                        })
                    }
                }
                fragmentSettings.put("noises", noisesArray)
            }

            fragmentOut.put("settings", fragmentSettings)
            // The fragment outbound writes the interface and mark keys inline rather than through
            // buildSocketOptions, but the rule is the same: no sockopt when neither is set.
            if (options.bindInterface != null || options.routingMark > 0) {
                val sockopt = JSONObject()
                options.bindInterface?.let { sockopt.put("interface", it) }
                if (options.routingMark > 0) sockopt.put("mark", options.routingMark)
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

        // getJSONArray returns the same inbounds array stored above, so api-in is appended after
        // the TUN and mixed inbounds rather than into a copy.
        val inboundsArr = xrayConfig.getJSONArray("inbounds")
        val apiIn = JSONObject()
        apiIn.put("tag", "api-in")
        apiIn.put("port", 10813)
        apiIn.put("listen", "127.0.0.1")
        apiIn.put("protocol", "dokodemo-door")
        val apiInSettings = JSONObject()
        apiInSettings.put("address", "127.0.0.1")
        apiIn.put("settings", apiInSettings)
        inboundsArr.put(apiIn)

        val geoEnabled = options.geoEnabled
        val routing = JSONObject()
        // Profile enum values map to the names Xray expects. No profile, or no strategy in it,
        // gives "AsIs".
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
        rules.put(apiRule)

        // Each pair routes queries sent by a DNS module tag that buildDnsConfig may emit. The
        // "wg_bootstrap_dns" and "domestic_dns" servers go direct, and the DNS section tagged
        // "dns" goes through "proxy". The rules are written even when a tag is not emitted, for
        // example with no profile.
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

        // The port-53 catch rule comes after the DNS tag rules, so the module's own queries to
        // port 53 are matched first by their tag rules and do not loop back into dns-out.
        val dnsPortRule = JSONObject()
        dnsPortRule.put("type", "field")
        dnsPortRule.put("port", "53")
        dnsPortRule.put("outboundTag", "dns-out")
        rules.put(dnsPortRule)

        // Profile rules come after the fixed API and DNS rules, so no profile entry can take over
        // API or DNS traffic.
        profile?.let { prof ->
            val routeOrder = prof.routeOrder ?: RouteOrder.BLOCK_PROXY_DIRECT
            // Rules follow the order of routeOrder.tags, with BLOCK_PROXY_DIRECT used when the
            // profile sets none. Because the first match wins, an entry listed under two tags goes
            // where the earlier tag sends it. Tags other than "direct", "block" and "proxy" give
            // null lists and add no rule.
            routeOrder.tags.forEach { ruleType ->
                val (domains, ips) = when (ruleType) {
                    "direct" -> prof.directDomains to prof.directIps
                    "block" -> prof.blockDomains to prof.blockIps
                    "proxy" -> prof.proxyDomains to prof.proxyIps
                    else -> null to null
                }
                if (domains != null && ips != null) {
                    // Entries are trimmed, blanks dropped and the geoEnabled filter applied; a list
                    // left empty adds no rule.
                    domains.map { it.trim() }.filter { it.isNotEmpty() }.filterOutGeoRules(geoEnabled).takeIf { it.isNotEmpty() }?.let {
                        rules.put(JSONObject().apply {
                            put("type", "field"); put("outboundTag", ruleType); put("domain", JSONArray(it))
                        })
                    }
                    ips.map { it.trim() }.filter { it.isNotEmpty() }.filterOutGeoRules(geoEnabled).takeIf { it.isNotEmpty() }?.let {
                        rules.put(JSONObject().apply {
                            put("type", "field"); put("outboundTag", ruleType); put("ip", JSONArray(it))
                        })
                    }
                }
            }

            // proxyIp and directIp each add a one-address rule only if isValidIpAddress accepts
            // them. An empty value or a host name adds nothing.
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

        // Local direct addresses from the options are added as one rule, after the block rule,
        // whether or not a profile exists.
        options.directIps.takeIf { it.isNotEmpty() }?.let {
            rules.put(JSONObject().apply {
                put("type", "field"); put("outboundTag", "direct"); put("ip", JSONArray().apply { it.forEach { ip -> put(ip) } })
            })
        }

        // Final catch-all. When a profile does not proxy by default, all remaining TCP and UDP
        // goes direct. Without a profile, or with proxyByDefault, unmatched traffic uses the first
        // outbound.
        if (profile != null && !profile.proxyByDefault) {
            rules.put(JSONObject().apply { put("type", "field"); put("network", "tcp,udp"); put("outboundTag", "direct") })
        }
        routing.put("rules", rules)
        xrayConfig.put("routing", routing)

        // The DNS section built here carries the "dns" tag and the "domestic_dns" and
        // "wg_bootstrap_dns" server tags that the routing rules above refer to.
        xrayConfig.put("dns", buildDnsConfig(config, profile, options))

        if (fakeDnsActive) {
            xrayConfig.put("fakedns", JSONArray().put(JSONObject().apply {
                put("ipPool", "198.19.0.0/16"); put("poolSize", 65535)
            }))
        }

        // Idle timeout is clamped to 60..3000. For example, 30 becomes 60, 5000 becomes 3000 and
        // 300 stays 300. Level "8" matches the level 8 that the VLESS, VMess, Trojan and
        // Shadowsocks builders give their users.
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

        // Chain rules are prepended ahead of every rule above through applyRoutingRules, which
        // needs the finished inbounds, outbounds and dns sections. Only chainMode "proxy" adds its
        // DNS interception and catch-all rules. If chainNodes yields no process names,
        // buildRoutingRules returns an empty list and nothing changes.
        if (options.chainEnabled) {
            applyRoutingRules(xrayConfig, buildRoutingRules(
                options.chainNodes,
                options.chainMode,
                proxyNetworkOut = "outboundTag",
                proxyNetworkValue = "proxy",
                directNetworkValue = "direct"
            ), options.chainMode)
        }

        // ConfigPatcher.patch runs only when a profile is given, and it runs after routing, dns
        // and the chain rules are in place.
        profile?.let { ConfigPatcher.patch(xrayConfig) }

        // ForceIP is applied last so it sees the direct outbound's final sockopt and skips it if a
        // strategy or dialer proxy is already set.
        if (options.tunEnabled) {
            applyForceIpToDirect(xrayConfig)
        }

        // Output is indented by two spaces here, while the string overload returns compact JSON.
        return xrayConfig.toString(2)
    }

    // Builds the final Xray JSON configuration from a base config string: adjusts inbounds,
    // logging, routing rules, DNS, outbounds and policy. On any error the rewritten input is returned.
    fun buildConfig(
        cfg: String,
        port: Int,
        level: String?,
        dnsLogPath: String?,
        profile: RoutingProfile?,
        dns: String,
        bindInterface: String?,
        enableFakeDns: Boolean,
        socksAuth: Boolean,
        user: String?,
        pass: String?,
        disableUdp: Boolean,
        httpAuth: Boolean,
        allowLan: Boolean,
        stripGeoRules: Boolean,
        xrayTun: Boolean,
        options: ConnectionOptions?,
        bypassEnabled: Boolean,
        bypassMode: String,
        bypassList: List<String>
    ): String {
        // The input is rewritten before parsing. On any exception the rewritten string is returned
        // as it is, so every edit made to root before the failure is dropped.
        val rewritten = ProxyChainRewriter.rewriteProxySettings(cfg)
        return try {
            val root = JSONObject(rewritten)
            // Holds the per-app bypass rules built in the profile or no-profile branch. They are
            // applied only at the very end, through applyRoutingRules, so they end up ahead of
            // every other rule, including the DNS rules prepended in the profile branch.
            var appliedRules: List<JSONObject> = emptyList()

            // A missing inbounds array is created and attached at once, so later appends reach
            // root.
            val inbounds = root.optJSONArray("inbounds") ?: JSONArray().also { root.put("inbounds", it) }
            val dnsCfg = root.optJSONObject("dns")
            val hasDnsServers = (dnsCfg?.optJSONArray("servers")?.length() ?: 0) > 0
            // A pool is added only when the config has no DNS servers of its own, the profile
            // wants fake DNS and no pool exists yet. fakeDnsActive then reflects either an
            // existing pool or this new one.
            if (!hasDnsServers && profile?.fakeDns == true && !TunConfigHelper.hasFakeDns(root)) {
                root.put("fakedns", JSONArray().put(JSONObject().put("ipPool", "198.19.0.0/16").put("poolSize", 65535)))
            }

            val fakeDnsActive = TunConfigHelper.hasFakeDns(root)

            // Log settings change only when a level or a DNS log path is given. For example, level
            // null, a path set and a config loglevel of "info" gives dnsLog false, while level
            // "DEBUG" lowercases to "debug" and leaves dnsLog untouched. With no loglevel
            // anywhere, "warning" is assumed, which also turns dnsLog off.
            if (level != null || dnsLogPath != null) {
                val log = root.optJSONObject("log") ?: JSONObject()
                if (level != null) log.put("loglevel", level)
                if (dnsLogPath != null) {
                    log.put("error", dnsLogPath)
                    log.put("access", "none")
                    if ((level ?: log.optString("loglevel", "warning")).lowercase() != "debug") {
                        log.put("dnsLog", false)
                    }
                }
                root.put("log", log)
            }
            // Per-protocol auth switches count only when both credentials are non-empty.
            val socksAuthActive = socksAuth && !user.isNullOrEmpty() && !pass.isNullOrEmpty()
            val httpAuthActive = httpAuth && !user.isNullOrEmpty() && !pass.isNullOrEmpty()

            // Ports of local socks/http upstreams; inbounds on these ports get no authentication
            val exemptPorts = mutableSetOf<Int>()
            val outbounds = root.optJSONArray("outbounds")
            if (outbounds != null) {
                for (i in 0 until outbounds.length()) {
                    val ob = outbounds.optJSONObject(i) ?: continue
                    val protocol = ob.optString("protocol", "").lowercase()
                    if (protocol == "socks" || protocol == "http") {
                        val settings = ob.optJSONObject("settings") ?: continue
                        val servers = settings.optJSONArray("servers") ?: continue
                        for (s in 0 until servers.length()) {
                            val server = servers.optJSONObject(s) ?: continue
                            val address = server.optString("address", "")
                            val p = server.optInt("port", 0)
                            // Only loopback servers with a positive port are collected; a missing
                            // or zero port is ignored. These ports are matched against inbound
                            // ports in the loop below, so an inbound that feeds a local socks/http
                            // chain is exempt from authentication.
                            if (address == "127.0.0.1" || address == "::1" || address == "localhost") {
                                if (p > 0) exemptPorts.add(p)
                            }
                        }
                    }
                }
            }

            // One pass over the rules does two jobs: it collects every inbound tag named by a
            // rule, and it rewrites wildcard domains in place.
            val ruleTaggedInbounds = mutableSetOf<String>()
            root.optJSONObject("routing")?.optJSONArray("rules")?.let { rulesArr ->
                for (i in 0 until rulesArr.length()) {
                    val rule = rulesArr.optJSONObject(i) ?: continue
                    rule.optJSONArray("inboundTag")?.let { ibArr ->
                        for (j in 0 until ibArr.length()) {
                            val tag = ibArr.optString(j)
                            if (tag.isNotEmpty()) ruleTaggedInbounds.add(tag)
                        }
                    }
                    // Wildcard domains are turned into regexp rules
                    rule.optJSONArray("domain")?.let { domArr ->
                        for (j in 0 until domArr.length()) {
                            val dom = domArr.optString(j)
                            // Example: "domain:*.example.com" loses its prefix, dots are escaped
                            // and "*" becomes ".*", giving "regexp:.*\.example\.com". Entries
                            // without "*" are left untouched.
                            if (dom.contains("*")) {
                                val baseDomain = if (dom.startsWith("domain:")) dom.removePrefix("domain:") else dom
                                val escaped = baseDomain.replace(".", "\\.").replace("*", ".*")
                                domArr.put(j, "regexp:$escaped")
                            }
                        }
                    }
                }
            }

            var hasInboundMixed = false

            for (i in 0 until inbounds.length()) {
                val ib = inbounds.getJSONObject(i)
                val protocol = ib.optString("protocol", "")
                val tag = ib.optString("tag", "")

                val isSocksOrMixed = protocol == "socks" || protocol == "mixed"
                val isHttp = protocol == "http"

                // Only socks, mixed and http inbounds are adjusted; every other protocol passes
                // through as written.
                if (isSocksOrMixed || isHttp) {
                    var userPreposition = false
                    val inboundPort = ib.optInt("port", 0)
                    val listen = ib.optString("listen", "")
                    val lacksListenOrPort = inboundPort == 0 || listen.isEmpty()

                    // An inbound that a routing rule names and that lacks a port or a listen
                    // address is left exactly as written. It gets no listen change, no auth and no
                    // sniffing, and it does not count as the config's mixed inbound.
                    if (tag.isNotEmpty() && ruleTaggedInbounds.contains(tag) && lacksListenOrPort) {
                        userPreposition = true
                    }

                    if (!userPreposition) {
                        // The listen address is forced on every other proxy inbound, replacing
                        // whatever the config had.
                        ib.put("listen", if (allowLan) "0.0.0.0" else "127.0.0.1")
                    }

                    if (isSocksOrMixed && !userPreposition) hasInboundMixed = true

                    if (userPreposition) continue

                    val settings = ib.optJSONObject("settings") ?: JSONObject().also { ib.put("settings", it) }
                    val accounts = settings.optJSONArray("accounts")
                    val hasAccounts = settings.optString("auth", "") == "password" ||
                            (accounts != null && accounts.length() > 0)
                    // Auth decision by case. The primary inbound, whose port equals the given
                    // port, gets auth exactly when both credentials are present. An exempt port
                    // never gets auth. Any other inbound follows its protocol's switch. For
                    // example, port 1080 equal to port, with old accounts and no credentials, ends
                    // up noauth with its accounts removed.
                    val isPrimary = inboundPort == port
                    val hasCredentials = !user.isNullOrEmpty() && !pass.isNullOrEmpty()
                    val isExempt = !isPrimary && exemptPorts.contains(inboundPort)
                    val needsAuth = if (isPrimary) {
                        hasCredentials
                    } else if (isExempt) {
                        false
                    } else {
                        (isSocksOrMixed && socksAuthActive) || (isHttp && httpAuthActive)
                    }

                    // The primary inbound's accounts are always replaced. Other inbounds keep
                    // accounts they already have. HTTP inbounds get accounts but no auth key,
                    // since only socks and mixed use that key.
                    if (needsAuth && (!hasAccounts || isPrimary)) {
                        if (isSocksOrMixed) {
                            settings.put("auth", "password")
                        }
                        settings.put(
                            "accounts",
                            JSONArray().put(JSONObject().put("user", user).put("pass", pass))
                        )
                    } else if (!needsAuth && isPrimary && hasAccounts) {
                        // Credentials are stripped only from the primary inbound; other inbounds
                        // keep their own.
                        if (isSocksOrMixed) {
                            settings.put("auth", "noauth")
                        }
                        settings.remove("accounts")
                    }

                    // disableUdp can only turn UDP off; it never turns it back on for an inbound
                    // that had it disabled.
                    if (isSocksOrMixed && disableUdp) {
                        settings.put("udp", false)
                    }

                    // A sniffing block already in the config is kept. A new one follows the same
                    // pattern as in the first buildConfig, with enableFakeDns taking the place of
                    // the sniffing switch.
                    if (!ib.has("sniffing")) {
                        ib.put("sniffing", JSONObject().apply {
                            put("enabled", enableFakeDns || fakeDnsActive)
                            put("destOverride", JSONArray().apply {
                                if (enableFakeDns) {
                                    put("http")
                                    put("tls")
                                    put("quic")
                                }
                                if (fakeDnsActive) {
                                    put("fakedns")
                                }
                            })
                            put("metadataOnly", !enableFakeDns && fakeDnsActive)
                            put("routeOnly", !fakeDnsActive)
                        })
                    }
                }
            }

            // When no socks or mixed inbound was adjusted, a "mixed-in" inbound is appended on the
            // given port. It uses the credentials whenever both are present, regardless of the
            // socksAuth switch.
            if (!hasInboundMixed) {
                inbounds.put(
                    JSONObject().apply {
                        put("tag", "mixed-in")
                        put("port", port)
                        put("listen", if (allowLan) "0.0.0.0" else "127.0.0.1")
                        put("protocol", "mixed")

                        val settings = JSONObject()
                        if (!user.isNullOrEmpty() && !pass.isNullOrEmpty()) {
                            settings.put("auth", "password")
                            settings.put(
                                "accounts",
                                JSONArray().put(JSONObject().put("user", user).put("pass", pass))
                            )
                        } else {
                            settings.put("auth", "noauth")
                        }
                        settings.put("udp", !disableUdp)
                        put("settings", settings)
                        put("sniffing", JSONObject().apply {
                            put("enabled", enableFakeDns || fakeDnsActive)
                            put("destOverride", JSONArray().apply {
                                if (enableFakeDns) {
                                    put("http")
                                    put("tls")
                                    put("quic")
                                }
                                if (fakeDnsActive) {
                                    put("fakedns")
                                }
                            })
                            put("metadataOnly", !enableFakeDns && fakeDnsActive)
                            put("routeOnly", !fakeDnsActive)
                        })
                    }
                )
            }

            // The stats, api and api-in pieces are added only when the config has no api section.
            // The api rule is prepended only when a routing section already exists.
            if (!root.has("stats")) {
                root.put("stats", JSONObject())
            }
            val routing = root.optJSONObject("routing")
            if (!root.has("api")) {
                root.put("api", JSONObject().apply {
                    put("tag", "api")
                    put("services", JSONArray().apply {
                        put("StatsService")
                    })
                })
                inbounds.put(JSONObject().apply {
                    put("tag", "api-in")
                    put("port", 10813)
                    put("listen", "127.0.0.1")
                    put("protocol", "dokodemo-door")
                    put("settings", JSONObject().apply {
                        put("address", "127.0.0.1")
                    })
                })
                if (routing != null) {
                    val rules = routing.optJSONArray("rules") ?: JSONArray()
                    val newRules = JSONArray()
                    newRules.put(JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", JSONArray().put("api-in"))
                        put("outboundTag", "api")
                    })
                    for (i in 0 until rules.length()) newRules.put(rules.get(i))
                    routing.put("rules", newRules)
                }
            }

            // Other policy keys are kept; only the four system counters are forced on, so stats
            // can be read from any config.
            val policy = root.optJSONObject("policy") ?: JSONObject()
            val systemPolicy = policy.optJSONObject("system") ?: JSONObject()
            systemPolicy.put("statsOutboundDownlink", true)
            systemPolicy.put("statsOutboundUplink", true)
            systemPolicy.put("statsInboundDownlink", true)
            systemPolicy.put("statsInboundUplink", true)
            policy.put("system", systemPolicy)
            root.put("policy", policy)

            // This applies only with an observatory and balancers present. Any balancer whose
            // fallbackTag is empty or names no existing outbound gets a tag chosen by
            // OutboundSelector from its selectors.
            if ((root.has("burstObservatory") || root.has("observatory")) && routing != null && routing.has("balancers")) {
                val configOutbounds = root.optJSONArray("outbounds") ?: JSONArray()
                val outboundTags = HashSet<String>()
                for (i in 0 until configOutbounds.length()) {
                    val tag = configOutbounds.optJSONObject(i)?.optString("tag")
                    if (!tag.isNullOrEmpty()) outboundTags.add(tag)
                }

                val balancers = routing.optJSONArray("balancers") ?: JSONArray()
                for (i in 0 until balancers.length()) {
                    val balancer = balancers.optJSONObject(i) ?: continue
                    val fallback = balancer.optString("fallbackTag", "")
                    if (fallback.isEmpty() || !outboundTags.contains(fallback)) {
                        val selectors = balancer.optJSONArray("selector")
                        val selectorList = if (selectors != null) {
                            (0 until selectors.length()).mapNotNull { idx -> selectors.optString(idx).takeIf { it.isNotEmpty() } }
                        } else {
                            emptyList<String>()
                        }
                        val computedTag = OutboundSelector.selectOutboundTag(root, routing, selectorList)
                        // A chosen "direct" that does not exist is added as a minimal freedom
                        // outbound and recorded, so later balancers do not add it twice.
                        if (computedTag == "direct" && !outboundTags.contains("direct")) {
                            configOutbounds.put(JSONObject().apply {
                                put("tag", "direct")
                                put("protocol", "freedom")
                            })
                            root.put("outbounds", configOutbounds)
                            outboundTags.add("direct")
                        }
                        balancer.put("fallbackTag", computedTag)
                    }
                }
            }

            // The profile adds DNS, outbounds and routing only around what the config already
            // defines. Its rules are appended after the config's own rules, while its DNS rules
            // are prepended.
            if (profile != null) {

                val dnsCfgProfile = root.optJSONObject("dns")
                val hasExistingDnsServers = (dnsCfgProfile?.optJSONArray("servers")?.length() ?: 0) > 0

                if (!hasExistingDnsServers) {
                    // With stripGeoRules, domain entries starting with "geosite:" or "ext:" are
                    // dropped from the copy before DNS is built. This check is case-sensitive,
                    // unlike filterNonGeoEntries.
                    val fallbackProfile = if (stripGeoRules) {
                        profile.copy(
                            blockDomains = profile.blockDomains.filterNot { it.startsWith("geosite:") || it.startsWith("ext:") },
                            proxyDomains = profile.proxyDomains.filterNot { it.startsWith("geosite:") || it.startsWith("ext:") },
                            directDomains = profile.directDomains.filterNot { it.startsWith("geosite:") || it.startsWith("ext:") }
                        )
                    } else {
                        profile
                    }
                    // The DNS section is built from a placeholder server config. Its address is an
                    // IPv4 literal, so normalizeHostname would return null and no WireGuard
                    // bootstrap server could come from it. The remote DNS is the given dns string,
                    // and all other options keep their defaults.
                    root.put(
                        "dns",
                        buildDnsConfig(
                            VLESSConfig(
                                name = "DNS",
                                address = "127.0.0.1",
                                port = 1,
                                uuid = ""
                            ),
                            fallbackProfile,
                            ConnectionOptions(remoteDns = dns)
                        ).apply {
                            val hostsObj = optJSONObject("hosts") ?: JSONObject()
                            hostsObj.put("198.18.0.2", "198.18.0.2")
                            profile.hosts.forEach { (host, value) ->
                                hostsObj.put(host, value)
                            }
                            put("hosts", hostsObj)
                        }
                    )
                }

                // Move fake DNS pools off the 198.18.0.0 range
                val fakeDnsArray = root.optJSONArray("fakedns")
                if (!hasExistingDnsServers && fakeDnsArray != null) {
                    for (i in 0 until fakeDnsArray.length()) {
                        val fd = fakeDnsArray.optJSONObject(i) ?: continue
                        val ipPool = fd.optString("ipPool", "")
                        if (ipPool == "198.18.0.0/15" || ipPool == "198.18.0.0/16") {
                            fd.put("ipPool", "198.19.0.0/16")
                        }
                    }
                }

                val routing = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
                val originalRules = routing.optJSONArray("rules") ?: JSONArray()

                // Core target selection. First balancer {tag:"lb"} gives balancerTag "lb". Without
                // balancers, outbounds [freedom "direct", vless "node-1"] give outboundTag
                // "node-1". If nothing is found, the result is outboundTag "proxy".
                var lastTag: String? = null
                var isBalancer = false
                val balancers = routing.optJSONArray("balancers")
                if (balancers != null && balancers.length() > 0) {
                    val firstBal = balancers.optJSONObject(0)
                    val balTag = firstBal?.optString("tag", "")
                    if (!balTag.isNullOrEmpty()) {
                        lastTag = balTag
                        isBalancer = true
                    }
                }

                if (lastTag == null) {
                    val outbounds = root.optJSONArray("outbounds")
                    if (outbounds != null) {
                        for (i in 0 until outbounds.length()) {
                            val ob = outbounds.optJSONObject(i) ?: continue
                            val protocol = ob.optString("protocol", "").lowercase()
                            if (protocol !in SPECIAL_OUTBOUND_PROTOCOLS) {
                                val tag = ob.optString("tag", "")
                                if (tag.isNotEmpty()) {
                                    lastTag = tag
                                    break
                                }
                            }
                        }
                    }
                }

                val targetTag = if (isBalancer) "balancerTag" else "outboundTag"
                val coreTag = lastTag ?: "proxy"

                // direct and block outbounds are added when missing because the profile rules send
                // traffic to those tags. hasReject counts any blackhole outbound, whatever its
                // tag.
                var hasDirect = false
                var hasReject = false
                val outboundArray = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
                for (i in 0 until outboundArray.length()) {
                    val obj = outboundArray.optJSONObject(i) ?: continue
                    val tag = obj.optString("tag")
                    val protocol = obj.optString("protocol")
                    if (tag == "direct" && protocol == "freedom") hasDirect = true
                    if (protocol == "blackhole") hasReject = true
                }
                if (!hasDirect) {
                    outboundArray.put(JSONObject().apply {
                        put("tag", "direct")
                        put("protocol", "freedom")
                        put("settings", JSONObject().put("ipsBlocked", JSONArray()))
                    })
                }
                if (!hasReject) {
                    outboundArray.put(JSONObject().apply {
                        put("tag", "block")
                        put("protocol", "blackhole")
                    })
                }

                // Each call yields up to two rules, one for domains and one for IPs. Block and
                // direct rules always use outboundTag; proxy rules use the balancer or outbound
                // key chosen above.
                val blockRules = buildRoutingRules(profile, targetTag, coreTag, stripGeoRules, "block")
                val proxyRules = buildRoutingRules(profile, targetTag, coreTag, stripGeoRules, "proxy")
                val directRules = buildRoutingRules(profile, targetTag, coreTag, stripGeoRules, "direct")

                // Bypass rules are kept aside in appliedRules and only applied at the end.
                val bypassRules = if (bypassEnabled && bypassList.isNotEmpty()) {
                    buildRoutingRules(bypassList, bypassMode, targetTag, coreTag, "direct")
                } else {
                    emptyList<JSONObject>()
                }

                val newRules = JSONArray()
                appliedRules = bypassRules

                // The config's own rules stay first, so they win over the block, proxy and direct
                // profile rules appended after them.
                for (i in 0 until originalRules.length()) {
                    newRules.put(originalRules.get(i))
                }

                for (r in blockRules) newRules.put(r)
                for (r in proxyRules) newRules.put(r)
                for (r in directRules) newRules.put(r)

                routing.put("rules", newRules)

                // This branch runs only when DNS was built here. The DNS module and the domestic
                // server get tags from ConfigPatcher.uniqueTag, and a new dns outbound is added
                // for client port-53 traffic.
                if (!hasExistingDnsServers) {
                    val dnsObj = root.getJSONObject("dns")
                    val profileDnsTag = ConfigPatcher.uniqueTag(root, "incy-profile-dns")
                    dnsObj.put("tag", profileDnsTag)
                    val domesticDnsTag = ConfigPatcher.uniqueTag(root, "incy-profile-domestic-dns")
                    val servers = dnsObj.getJSONArray("servers")
                    for (i in 0 until servers.length()) {
                        val srv = servers.optJSONObject(i) ?: continue
                        if (srv.optString("tag") == "domestic_dns") srv.put("tag", domesticDnsTag)
                    }
                    val dnsOutboundTag = ConfigPatcher.uniqueTag(root, "incy-profile-dns-out")
                    outboundArray.put(JSONObject().put("tag", dnsOutboundTag).put("protocol", "dns"))
                    val consumedInboundTags = JSONArray()
                    for (i in 0 until inbounds.length()) {
                        val inbound = inbounds.getJSONObject(i)
                        val protocol = inbound.optString("protocol")
                        // Untagged client inbounds get a tag here so the port-53 rule can name
                        // them.
                        if (protocol in setOf("socks", "mixed", "http", "tun")) {
                            if (inbound.optString("tag").isBlank()) {
                                inbound.put("tag", ConfigPatcher.uniqueTag(root, "incy-profile-client"))
                            }
                            consumedInboundTags.put(inbound.getString("tag"))
                        }
                    }
                    val dnsRules = JSONArray()
                        .put(
                            JSONObject()
                                .put("type", "field")
                                .put("inboundTag", JSONArray().put(profileDnsTag))
                                .put(targetTag, coreTag)
                        )
                        .put(
                            JSONObject()
                                .put("type", "field")
                                .put("inboundTag", JSONArray().put(domesticDnsTag))
                                .put("outboundTag", "direct")
                        )
                    // The port-53 rule is added only when there are client inbounds. It sits after
                    // the two DNS module rules, so the module's own queries are matched first.
                    if (consumedInboundTags.length() > 0) {
                        dnsRules.put(
                            JSONObject()
                                .put("type", "field")
                                .put("inboundTag", consumedInboundTags)
                                .put("port", "53")
                                .put("network", "tcp,udp")
                                .put("outboundTag", dnsOutboundTag)
                        )
                    }
                    // The DNS rules are placed ahead of every other rule, including the config's
                    // own rules.
                    for (i in 0 until newRules.length()) dnsRules.put(newRules.get(i))
                    routing.put("rules", dnsRules)
                    // ConfigPatcher.patch runs only on this path, after the DNS rules are in
                    // place.
                    ConfigPatcher.patch(root)
                }

                // In proxy bypass mode direct becomes the first outbound. Traffic from other
                // inbounds that matches no rule then leaves directly instead of going through the
                // proxy.
                if (bypassRules.isNotEmpty() && bypassMode == "proxy") {
                    ensureDirectOutbound(root)
                }
            } else if (bypassEnabled && bypassList.isNotEmpty()) {
                // Without a profile, only the bypass list is handled. The core tag is found the
                // same way as in the profile branch, and a direct outbound is added if missing.
                val routing = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
                val originalRules = routing.optJSONArray("rules") ?: JSONArray()
                var lastTag: String? = null
                var isBalancer = false
                val balancers = routing.optJSONArray("balancers")
                if (balancers != null && balancers.length() > 0) {
                    val firstBal = balancers.optJSONObject(0)
                    val balTag = firstBal?.optString("tag", "")
                    if (!balTag.isNullOrEmpty()) {
                        lastTag = balTag
                        isBalancer = true
                    }
                }
                if (lastTag == null) {
                    val outbounds = root.optJSONArray("outbounds")
                    if (outbounds != null) {
                        for (i in 0 until outbounds.length()) {
                            val ob = outbounds.optJSONObject(i) ?: continue
                            val protocol = ob.optString("protocol", "").lowercase()
                            if (protocol !in SPECIAL_OUTBOUND_PROTOCOLS) {
                                val tag = ob.optString("tag", "")
                                if (tag.isNotEmpty()) {
                                    lastTag = tag
                                    break
                                }
                            }
                        }
                    }
                }
                val targetTag = if (isBalancer) "balancerTag" else "outboundTag"
                val coreTag = lastTag ?: "proxy"

                val outboundArray = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
                var hasDirect = false
                for (i in 0 until outboundArray.length()) {
                    val obj = outboundArray.optJSONObject(i) ?: continue
                    if (obj.optString("tag") == "direct" && obj.optString("protocol") == "freedom") {
                        hasDirect = true
                        break
                    }
                }
                if (!hasDirect) {
                    outboundArray.put(JSONObject().apply { put("tag", "direct"); put("protocol", "freedom") })
                }

                val directRules = buildRoutingRules(bypassList, bypassMode, targetTag, coreTag, "direct")
                val newRules = JSONArray()
                // The rules from buildRoutingRules are applied only at the end; here the routing
                // rules are written back unchanged.
                appliedRules = directRules
                for (i in 0 until originalRules.length()) {
                    newRules.put(originalRules.get(i))
                }
                routing.put("rules", newRules)
                if (directRules.isNotEmpty() && bypassMode == "proxy") {
                    ensureDirectOutbound(root)
                }
            }

            // Bind non-local outbounds to the given network interface
            if (bindInterface != null) {
                val globalOutbounds = root.optJSONArray("outbounds")
                if (globalOutbounds != null) {
                    for (i in 0 until globalOutbounds.length()) {
                        val obj = globalOutbounds.getJSONObject(i)
                        val protocol = obj.optString("protocol", "")
                        if (protocol == "blackhole" || protocol == "loopback") continue
                        // Only the first server's address is checked, so a socks or http chain to
                        // a local port is not bound to the interface.
                        if (protocol == "socks" || protocol == "http") {
                            val servers = obj.optJSONObject("settings")?.optJSONArray("servers")
                            if (servers != null && servers.length() > 0) {
                                val addr = servers.getJSONObject(0).optString("address", "")
                                if (addr == "localhost" || addr == "::1" || addr == "127.0.0.1") continue
                            }
                        }
                        val streamSettings = obj.optJSONObject("streamSettings") ?: JSONObject()
                        val sockopt = streamSettings.optJSONObject("sockopt") ?: JSONObject()
                        // Any interface already set is overwritten, and dns and freedom outbounds
                        // are bound too.
                        sockopt.put("interface", bindInterface)
                        streamSettings.put("sockopt", sockopt)
                        obj.put("streamSettings", streamSettings)
                    }
                }
            }

            // Without options, the TUN inbound is built from default options, with sniffing
            // following enableFakeDns.
            val tunInbound = if (xrayTun) {
                buildTunInbound(options ?: ConnectionOptions(sniffing = enableFakeDns), fakeDnsActive)
            } else {
                null
            }
            // injectTunIntoConfig is called even when TUN is off, with a null inbound and the
            // given port.
            TunConfigHelper.injectTunIntoConfig(root, tunInbound, port)

            // xhttp and splithttp extra objects have their session keys renamed, the same renaming
            // buildStreamSettings applies when it builds an xhttp outbound.
            val finalOutbounds = root.optJSONArray("outbounds")
            if (finalOutbounds != null) {
                for (i in 0 until finalOutbounds.length()) {
                    val ob = finalOutbounds.optJSONObject(i) ?: continue
                    val streamSettings = ob.optJSONObject("streamSettings") ?: continue
                    sanitizeExtra(streamSettings.optJSONObject("xhttpSettings"))
                    sanitizeExtra(streamSettings.optJSONObject("splithttpSettings"))
                }
            }

            // This runs after injectTunIntoConfig, so a TUN inbound added there is seen when the
            // app inbounds are collected. An empty rule list leaves the config unchanged.
            applyRoutingRules(root, appliedRules, bypassMode)
            if (xrayTun) {
                applyForceIpToDirect(root)
            }

            // The result is compact JSON, with no indentation.
            root.toString()
        } catch (e: Exception) {
            rewritten
        }
    }

        // Only the config is taken; everything else falls back to defaults.
        fun buildConfigWithDefaults(
            config: VLESSConfig,
            profile: RoutingProfile?,
            options: ConnectionOptions?,
            settings: SubscriptionConfig.PremiumSettings?,
            mask: Int
        ): String {
            return buildConfig(config, null, ConnectionOptions(), null)
        }

        // Lets the plain "direct" outbound resolve domains itself unless a strategy or dialer proxy is already set.
        private fun applyForceIpToDirect(obj: JSONObject) {
            // Without a dns section the outbounds are left unchanged.
            obj.optJSONObject("dns") ?: return

            val outbounds = obj.optJSONArray("outbounds") ?: return
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(i) ?: continue
                if (outbound.optString("tag") == "direct" && outbound.optString("protocol") == "freedom") {
                    val streamSettings = outbound.optJSONObject("streamSettings") ?: JSONObject()
                    val sockopt = streamSettings.optJSONObject("sockopt") ?: JSONObject()

                    val settings = outbound.optJSONObject("settings")
                    val dialerProxy = sockopt.optString("dialerProxy")
                    val hasTransformInSockopt = sockopt.has("domainStrategy")
                    val hasDomainStrategyInTop = outbound.has("targetStrategy")
                    val hasDomainStrategyInSettings = settings?.has("domainStrategy") == true || settings?.has("targetStrategy") == true

                    // ForceIP is written only when no dialerProxy is set and no domainStrategy or
                    // targetStrategy exists in the sockopt, the outbound or its settings. For
                    // example, a direct outbound chained through "fragment" keeps its dialer and
                    // gets no ForceIP.
                    if (dialerProxy.isBlank() && !hasTransformInSockopt && !hasDomainStrategyInTop && !hasDomainStrategyInSettings) {
                        sockopt.put("domainStrategy", "ForceIP")
                        streamSettings.put("sockopt", sockopt)
                        outbound.put("streamSettings", streamSettings)
                    }
                }
            }
        }

        /**
         * Builds the single server outbound, always tagged "proxy", from a copy of the config
         * whose address went through ServerAddresses.normalize. The caller's config object is not
         * changed. Settings, stream settings and mux are chosen per protocol.
         */
        private fun buildOutbound(config: VLESSConfig, options: ConnectionOptions): JSONObject {
            val resolvedConfig = config.copy(address = ServerAddresses.normalize(config.address))
            return JSONObject().apply {
                put("tag", "proxy")

                // The enum name is lowercased for the protocol field, e.g. VLESS becomes "vless".
                // HYSTERIA2 is written as "hysteria", and the version 2 field inside its settings
                // selects the version.
                put("protocol", if (resolvedConfig.protocol == ProxyProtocol.HYSTERIA2) "hysteria" else resolvedConfig.protocol.name.lowercase())

                put("settings", when (resolvedConfig.protocol) {
                    ProxyProtocol.HYSTERIA2 -> buildHysteria2Settings(resolvedConfig)
                    ProxyProtocol.VLESS     -> buildVlessSettings(resolvedConfig)
                    ProxyProtocol.VMESS     -> buildVmessSettings(resolvedConfig)
                    ProxyProtocol.TROJAN    -> buildTrojanSettings(resolvedConfig)
                    ProxyProtocol.SHADOWSOCKS -> buildShadowsocksSettings(resolvedConfig)

                    ProxyProtocol.SOCKS     -> buildSocksSettings(resolvedConfig)
                    ProxyProtocol.HTTP      -> buildHttpSettings(resolvedConfig)

                    ProxyProtocol.WIREGUARD -> buildWireGuardJson(resolvedConfig)
                    // SSTP, OPENCONNECT and AMNEZIAWG get an empty settings object here.
                    ProxyProtocol.SSTP, ProxyProtocol.OPENCONNECT, ProxyProtocol.AMNEZIAWG -> JSONObject()
                })

                val customIface = options.bindInterface
                val customMark = options.routingMark
                // A custom interface or a positive routing mark is enough to add a sockopt block.
                val hasCustom = customIface != null || customMark > 0

                // Hysteria2 gets its own stream settings, with the sockopt added afterwards.
                // Shadowsocks, SOCKS, HTTP and WireGuard get stream settings only for the sockopt.
                // Every other protocol uses buildStreamSettings, which also handles fragment
                // dialing.
                when (resolvedConfig.protocol) {
                    ProxyProtocol.HYSTERIA2 -> {

                        val stream = buildHysteria2StreamSettings(resolvedConfig)
                        if (hasCustom) {
                            stream.put("sockopt", JSONObject().apply {
                                customIface?.let { put("interface", it) }
                                if (customMark > 0) put("mark", customMark)
                            })
                        }
                        put("streamSettings", stream)
                    }
                    ProxyProtocol.SHADOWSOCKS, ProxyProtocol.SOCKS, ProxyProtocol.HTTP, ProxyProtocol.WIREGUARD -> {

                        if (hasCustom) {
                            put("streamSettings", JSONObject().apply {
                                put("sockopt", JSONObject().apply {
                                    customIface?.let { put("interface", it) }
                                    if (customMark > 0) put("mark", customMark)
                                })
                            })
                        }
                    }
                    else -> {

                        put("streamSettings", buildStreamSettings(resolvedConfig, options))
                    }
                }

                // Mux needs the switch on, no flow, a network other than xhttp or splithttp, and a
                // protocol outside the five listed. For example, VLESS over tcp with a flow set
                // gets no mux.
                val hasFlow = !resolvedConfig.flow.isNullOrEmpty()
                val mux = options.muxEnabled && !hasFlow && (resolvedConfig.network.lowercase() !in listOf("xhttp", "splithttp")) && resolvedConfig.protocol !in listOf(ProxyProtocol.SHADOWSOCKS, ProxyProtocol.HYSTERIA2, ProxyProtocol.SOCKS, ProxyProtocol.HTTP, ProxyProtocol.WIREGUARD)
                if (mux) {
                    put("mux", JSONObject().apply {
                        put("enabled", true)
                        put("concurrency", options.muxConcurrency)
                        put("xudpConcurrency", options.xudpConcurrency)
                        put("xudpProxyUDP443", options.xudpProxyUdp443)
                    })
                }
            }
        }

        /**
         * One vnext server with one user. Level 8 matches the policy level the first buildConfig
         * defines, and flow is written only when it is non-empty.
         */
        private fun buildVlessSettings(config: VLESSConfig): JSONObject {
            return JSONObject().apply {
                put("vnext", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", config.address)
                        put("port", config.port)
                        put("users", JSONArray().apply {
                            put(JSONObject().apply {
                                put("id", config.uuid)
                                put("encryption", config.encryption)
                                put("level", 8)
                                val flow = config.flow
                                if (!flow.isNullOrEmpty()) put("flow", flow)
                            })
                        })
                    })
                })
            }
        }

        private fun buildVmessSettings(config: VLESSConfig): JSONObject {
            return JSONObject().apply {
                put("vnext", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", config.address)
                        put("port", config.port)
                        put("users", JSONArray().apply {
                            put(JSONObject().apply {
                                put("id", config.uuid)
                                // alterId defaults to 0, and the encryption field doubles as the
                                // VMess security, with "auto" when it is empty.
                                put("alterId", config.alterId ?: 0)
                                put("security", config.encryption.ifEmpty { "auto" })
                                put("level", 8)
                            })
                        })
                    })
                })
            }
        }

        private fun buildTrojanSettings(config: VLESSConfig): JSONObject {
            // The Trojan password falls back to the uuid when no password is set.
            val password = config.password ?: config.uuid
            return JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", config.address)
                        put("port", config.port)
                        put("password", password)
                        put("level", 8)
                    })
                })
            }
        }

        private fun buildShadowsocksSettings(config: VLESSConfig): JSONObject {
            // Missing method or password become "aes-256-gcm" and "" respectively.
            val method = config.method ?: "aes-256-gcm"
            val password = config.password ?: ""
            return JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", config.address)
                        put("port", config.port)
                        put("method", method)
                        put("password", password)
                        put("level", 8)
                    })
                })
            }
        }

        /**
         * The Hysteria2 outbound settings carry only the version, address and port; the password
         * travels in the stream settings as hysteriaSettings.auth.
         */
        private fun buildHysteria2Settings(config: VLESSConfig): JSONObject {
            return JSONObject().apply {
                put("version", 2)
                put("address", config.address)
                put("port", config.port)
            }
        }

        private fun buildHysteria2StreamSettings(config: VLESSConfig): JSONObject {
            val tlsSettings = JSONObject().apply {
                // serverName falls back to the server address. allowInsecure is always written, as
                // true only when the config says so, and alpn defaults to ["h3"].
                put("serverName", config.sni ?: config.address)

                put("allowInsecure", config.allowInsecure == true)
                put("alpn", JSONArray(config.alpn ?: listOf("h3")))
                config.fingerprint?.let { put("fingerprint", it) }

                // Only the first non-blank entry of a comma list is used, trimmed. For example, "
                // ,abc , def" gives "abc".
                config.pinnedPeerCertSha256?.split(",")?.firstOrNull { it.isNotBlank() }?.let { put("pinnedPeerCertSha256", it.trim()) }
            }

            return JSONObject().apply {
                put("network", "hysteria")
                put("security", "tls")
                put("hysteriaSettings", JSONObject().apply {
                    put("version", 2)
                    put("auth", config.password ?: "")

                })
                put("tlsSettings", tlsSettings)

                // finalMask is parsed as JSON. An invalid string or an empty one gives an empty
                // object, which is then left out.
                val finalMask = config.finalMask
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { runCatching { JSONObject(it) }.getOrNull() }
                    ?: JSONObject()

                val hyObfsPassword = config.obfsPassword?.takeIf { it.isNotEmpty() }
                if (!finalMask.has("udp")) {
                    when (config.obfsType?.trim()?.lowercase()) {
                        "salamander" -> if (hyObfsPassword != null) {
                            finalMask.put("udp", JSONArray().put(JSONObject().apply {
                                put("type", "salamander")
                                put("settings", JSONObject().put("password", hyObfsPassword))
                            }))
                        }

                    }
                }
                if (finalMask.length() > 0) put("finalmask", finalMask)
            }
        }

        /**
         * The uuid field is used as the SOCKS username, with "" when there is no password. An
         * empty uuid leaves out the users array.
         */
        private fun buildSocksSettings(config: VLESSConfig): JSONObject {
            return JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", config.address)
                        put("port", config.port)
                        if (config.uuid.isNotEmpty()) {
                            put("users", JSONArray().apply {
                                put(JSONObject().apply {
                                    put("user", config.uuid)
                                    put("pass", config.password ?: "")
                                })
                            })
                        }
                    })
                })
            }
        }

        /**
         * Same shape as the SOCKS settings: the uuid is the username, and an empty uuid means no
         * users array.
         */
        private fun buildHttpSettings(config: VLESSConfig): JSONObject {
            return JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", config.address)
                        put("port", config.port)
                        if (config.uuid.isNotEmpty()) {
                            put("users", JSONArray().apply {
                                put(JSONObject().apply {
                                    put("user", config.uuid)
                                    put("pass", config.password ?: "")
                                })
                            })
                        }
                    })
                })
            }
        }

        // Turns a host or bracketed IPv6 address into a single-host CIDR.
        private fun String.toHostCidr(): String {
            val s = trim()
            // A blank input comes back as an empty string.
            if (s.isEmpty()) return s

            val host = when {
                s.startsWith("[") -> {
                    val end = s.indexOf(']')
                    if (end > 0) s.substring(1, end) else s
                }
                else -> s.substringBefore('/')
            }
            val prefix = if (host.contains(":")) 128 else 32
            return "$host/$prefix"
        }

    /**
     * Builds the WireGuard settings JSON object from a VLESS config: secret key, addresses,
     * a single peer, reserved bytes and MTU.
     */
    private fun buildWireGuardJson(config: VLESSConfig): JSONObject {
        val root = JSONObject()
        // A missing private key is written as "".
        root.put("secretKey", config.wgPrivateKey ?: "")

        val address = config.wgAddress
        if (!address.isNullOrEmpty()) {
            val addrArray = JSONArray()
            address.split(",").forEach { addrArray.put(it.trim().toHostCidr()) }
            root.put("address", addrArray)
        }

        val peers = JSONArray()
        val peer = JSONObject()
        config.wgPublicKey?.let { peer.put("publicKey", it) }

        val allowedIps = config.wgAllowedIPs
        val allowedArr = JSONArray()
        // Allowed IPs are passed through trimmed. With none given, the peer takes all IPv4 and
        // IPv6 traffic.
        if (!allowedIps.isNullOrEmpty()) {
            allowedIps.split(",").forEach { allowedArr.put(it.trim()) }
        } else {
            allowedArr.put("0.0.0.0/0")
            allowedArr.put("::/0")
        }
        peer.put("allowedIPs", allowedArr)

        // The endpoint is the server address and port joined by a colon.
        peer.put("endpoint", "${config.address}:${config.port}")

        config.wgPresharedKey?.takeIf { it.isNotEmpty() }?.let { peer.put("preSharedKey", it) }

        // A keepalive of zero or less leaves the key out.
        config.wgPersistentKeepalive?.toInt()?.takeIf { it > 0 }?.let { peer.put("keepAlive", it) }

        peers.put(peer)
        root.put("peers", peers)

        // Example: "1, 2, x" gives [1, 2, 0]. An empty string leaves out reserved altogether.
        config.wgReserved?.takeIf { it.isNotEmpty() }?.let { reservedStr ->
            val arr = JSONArray()
            // Entries that are not integers are written as 0
            reservedStr.split(",").forEach { arr.put(it.trim().toIntOrNull() ?: 0) }
            root.put("reserved", arr)
        }

        config.wgMtu?.let { root.put("mtu", it.toInt()) }

        return root
    }

        /**
         * The network and security names are copied as given. Transport settings are chosen by the
         * lowercased network name, and a name not listed below gets no transport block.
         */
        private fun buildStreamSettings(config: VLESSConfig, options: ConnectionOptions): JSONObject {
            return JSONObject().apply {
                put("network", config.network)
                put("security", config.security)

                // A sockopt is needed for fragment dialing, a bound interface or a positive mark.
                // Fragment dialing uses the same TLS/REALITY test that decides whether buildConfig
                // creates the "fragment" outbound.
                val needsSockopt = (options.fragmentEnabled && config.security in listOf("tls", "reality")) ||
                    options.bindInterface != null ||
                    options.routingMark > 0

                if (needsSockopt) {
                    put("sockopt", JSONObject().apply {
                        if (options.fragmentEnabled && config.security in listOf("tls", "reality"))
                            // dialerProxy routes the connection to the server through the
                            // "fragment" outbound.
                            put("dialerProxy", "fragment")
                        options.bindInterface?.let { put("interface", it) }
                        if (options.routingMark > 0) put("mark", options.routingMark)
                    })
                }

                // serverName falls back to the address. allowInsecure is written only when true,
                // and the pin, name check and ECH keys only when non-empty.
                if (config.security == "tls") {
                    put("tlsSettings", JSONObject().apply {
                        put("serverName", config.sni ?: config.address)
                        if (config.allowInsecure == true) put("allowInsecure", true)
                        config.fingerprint?.let { put("fingerprint", it) }
                        config.alpn?.let { alpnList ->
                            put("alpn", JSONArray().apply {
                                alpnList.forEach { put(it) }
                            })
                        }
                        config.pinnedPeerCertSha256?.takeIf { it.isNotEmpty() }?.let { put("pinnedPeerCertSha256", it) }
                        config.verifyPeerCertByName?.takeIf { it.isNotEmpty() }?.let { put("verifyPeerCertByName", it) }
                        config.echConfigList?.takeIf { it.isNotEmpty() }?.let { put("echConfigList", it) }
                    })
                }

                // REALITY defaults are fingerprint "chrome", shortId "" and spiderX "/";
                // serverName falls back to the address.
                if (config.security == "reality") {
                    put("realitySettings", JSONObject().apply {
                        put("show", false)
                        put("fingerprint", config.fingerprint ?: "chrome")
                        put("serverName", config.sni ?: config.address)
                        put("shortId", config.shortId ?: "")
                        // spiderX is URL-decoded; a string that fails to decode is used raw. For
                        // example, "%2Fsearch%3Fq%3D1" becomes "/search?q=1".
                        val decodedSpiderX = config.spiderX?.takeIf { it.isNotEmpty() }?.let {
                            try {
                                URLDecoder.decode(it, "UTF-8")
                            } catch (e: Exception) {
                                it
                            }
                        } ?: "/"
                        put("spiderX", decodedSpiderX)
                        // The public key is written both as "password" and as "publicKey"
                        config.publicKey?.takeIf { it.isNotEmpty() }?.let {
                            put("password", it)
                            put("publicKey", it)
                        }
                        // ML-DSA-65 verification key
                        config.mldsa65Verify?.takeIf { it.isNotEmpty() }?.let {
                            put("mldsa65Verify", it)
                        }
                    })
                }

                // finalMask: raw JSON passed through as "finalmask"
                config.finalMask?.takeIf { it.isNotEmpty() }?.let { maskJson ->
                    try {
                        put("finalmask", JSONObject(maskJson))
                    } catch (_: Exception) {
                        // Invalid JSON, skip
                    }
                }

                when (config.network.lowercase()) {
                    "ws" -> put("wsSettings", JSONObject().apply {
                        config.path?.let { put("path", it) }
                        config.host?.let {
                            put("headers", JSONObject().apply { put("Host", it) })
                        }
                    })

                    "tcp" -> {
                        // A TCP header is written only for header type "http", as a fixed GET
                        // request whose path and Host fall back to "/" and the server address. Any
                        // other type, or none, writes no tcpSettings.
                        val headerType = config.headerType?.takeIf { it.isNotEmpty() } ?: "none"
                        if (headerType == "http") {
                            put("tcpSettings", JSONObject().apply {
                                put("header", JSONObject().apply {
                                    put("type", "http")
                                    put("request", JSONObject().apply {
                                        put("version", "1.1")
                                        put("method", "GET")
                                        put("path", JSONArray().apply { put(config.path ?: "/") })
                                        put("headers", JSONObject().apply {
                                            put("Host", JSONArray().apply { put(config.host ?: config.address) })
                                            put("User-Agent", JSONArray().apply {
                                                put("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                                            })
                                            put("Accept-Encoding", JSONArray().apply { put("gzip, deflate") })
                                            put("Connection", JSONArray().apply { put("keep-alive") })
                                            put("Pragma", "no-cache")
                                        })
                                    })
                                })
                            })
                        }
                    }

                    "h2", "http" -> put("httpSettings", JSONObject().apply {
                        // Host is optional and the path defaults to "/".
                        config.host?.let { host -> put("host", JSONArray().apply { put(host) }) }
                        put("path", config.path ?: "/")
                    })

                    "grpc" -> put("grpcSettings", JSONObject().apply {
                        // serviceName is written when present, even if empty; authority only when
                        // non-empty.
                        config.serviceName?.let { put("serviceName", it) }
                        config.authority?.takeIf { it.isNotEmpty() }?.let { put("authority", it) }
                    })

                    "httpupgrade" -> put("httpupgradeSettings", JSONObject().apply {
                        // An empty or missing path becomes "/", and an empty host is left out.
                        put("path", config.path?.takeIf { it.isNotEmpty() } ?: "/")
                        config.host?.takeIf { it.isNotEmpty() }?.let { put("host", it) }
                    })

                    "kcp" -> put("kcpSettings", JSONObject().apply {
                        // MTU and TTI default to 1350 and 50. The capacities, congestion and
                        // buffer sizes are fixed, and a header type of "none" or empty writes no
                        // header.
                        put("mtu", config.mtu ?: 1350)
                        put("tti", config.tti ?: 50)
                        put("uplinkCapacity", 12)
                        put("downlinkCapacity", 100)
                        put("congestion", false)
                        put("readBufferSize", 2)
                        put("writeBufferSize", 2)
                        val headerType = config.headerType?.takeIf { it.isNotEmpty() } ?: "none"
                        if (headerType.isNotEmpty() && headerType != "none") {
                            put("header", JSONObject().apply {
                                put("type", headerType)
                            })
                        }
                        config.seed?.takeIf { it.isNotEmpty() }?.let { put("seed", it) }
                    })

                    "xhttp", "splithttp" -> put("xhttpSettings", JSONObject().apply {
                        // Optional keys are written only when present. The extra JSON is parsed
                        // and has its session keys renamed before it is stored; invalid JSON drops
                        // it.
                        put("path", config.path?.takeIf { it.isNotEmpty() } ?: "/")
                        config.host?.takeIf { it.isNotEmpty() }?.let { put("host", it) }
                        config.mode?.takeIf { it.isNotEmpty() }?.let { put("mode", it) }
                        config.sessionIdTable?.let { put("sessionIDTable", it) }
                        config.sessionIdLength?.let { put("sessionIDLength", it) }
                        config.extra?.takeIf { it.isNotEmpty() }?.let { extraStr ->
                            try {
                                val extraObj = JSONObject(extraStr)
                                renameSessionKeys(extraObj)
                                put("extra", extraObj)
                            } catch (_: Exception) {
                                // Invalid extra JSON, skip
                            }
                        }
                    })

                    "quic" -> put("quicSettings", JSONObject().apply {
                        // Security and key default to "none" and "". The header follows the same
                        // "none" rule as kcp.
                        put("security", config.quicSecurity ?: "none")
                        put("key", config.quicKey ?: "")
                        val headerType = config.headerType?.takeIf { it.isNotEmpty() } ?: "none"
                        if (headerType.isNotEmpty() && headerType != "none") {
                            put("header", JSONObject().apply {
                                put("type", headerType)
                            })
                        }
                    })
                }
            }
        }

        /**
         * Returns the list unchanged when geo rules are enabled. Otherwise entries starting with
         * geosite:, geoip: or ext: in any case are dropped. For example, ["GEOSITE:cn",
         * "example.com"] gives ["example.com"].
         */
        private fun List<String>.filterOutGeoRules(enabled: Boolean): List<String> {
            if (enabled) return this
            return filter { rule ->
                !rule.startsWith("geosite:", ignoreCase = true) &&
                !rule.startsWith("geoip:", ignoreCase = true) &&
                !rule.startsWith("ext:", ignoreCase = true)
            }
        }

        /**
         * Converts app paths and process names to Xray routing process rules.
         * On Windows, the executable name of each path is added as well.
         */
        private fun buildRoutingRules(
            entries: List<String>,
            appRoutingMode: String,
            proxyNetworkOut: String,
            proxyNetworkValue: String,
            directNetworkValue: String
        ): List<JSONObject> {
            // Entries that contain a slash or backslash are paths, normalized to forward slashes.
            // Bare names lose a trailing ".exe" or ".EXE". Blanks are dropped and duplicates
            // removed. For example, on a non-Windows host [" firefox.exe ", "/usr/bin/curl",
            // "firefox"] gives ["firefox", "/usr/bin/curl"].
            val processEntries = entries
                .mapNotNull { raw ->
                    val n = if (PlatformInfo.isWindows())
                        ExecutableResolver.resolveAppExecutable(raw.trim())
                    else raw.trim()
                    if (n.contains('/') || n.contains('\\'))
                        n.trim().replace('\\', '/').takeIf { it.isNotBlank() }
                    else n.trim().removeSuffix(".exe").removeSuffix(".EXE")
                        .takeIf { it.isNotBlank() }
                }
                .distinct()
                .toMutableList()

            // On Windows each path also contributes its file name without ".exe". For example,
            // "C:/Tools/app.exe" adds "app" unless "app" is already listed, and a path ending in
            // "/" adds nothing.
            if (PlatformInfo.isWindows()) {
                processEntries
                    .mapNotNull { entry ->
                        if (!entry.contains('/') || entry.endsWith("/")) return@mapNotNull null
                        entry.substringAfterLast('/')
                            .removeSuffix(".exe")
                            .removeSuffix(".EXE")
                            .takeIf { it.isNotBlank() }
                    }
                    .forEach { name -> if (name !in processEntries) processEntries.add(name) }
            }

            if (processEntries.isEmpty()) return emptyList()

            // All entries share one rule. In "proxy" mode it uses the caller's key and value, such
            // as outboundTag "proxy" for chains or the balancer or outbound target for bypass
            // lists. Any other mode sends the processes to the direct value under outboundTag.
            val rule = JSONObject().put("type", "field")
            if (appRoutingMode == "proxy") {
                rule.put(proxyNetworkOut, proxyNetworkValue)
            } else {
                rule.put("outboundTag", directNetworkValue)
            }
            rule.put("process", JSONArray().apply { processEntries.forEach { put(it) } })
            return listOf(rule)
        }

        /**
         * Prepends per-app routing rules, bound to the app-facing inbounds
         * (mixed/socks/http/tun). Structure in "proxy" mode:
         *   [DNS to 198.18.0.2 / 10.0.0.2 :53] → dns outbound
         *   [queries of the DNS module]        → direct
         *   [rules]                            → their own outbound
         *   [everything else from app inbounds] → direct
         * Rules already present in the config follow after these.
         */
        private fun applyRoutingRules(json: JSONObject, rules: List<JSONObject>, appRoutingMode: String) {
            // With no rules the config is left untouched, and no tags or DNS entries are added.
            if (rules.isEmpty()) return
            val inbounds  = json.optJSONArray("inbounds")  ?: return
            val outbounds = json.optJSONArray("outbounds") ?: return

            // Local ports used by socks/http outbounds. Inbounds on these ports
            // get no per-app rules.
            val proxyOutboundPorts = mutableSetOf<Int>()
            // Only loopback socks/http servers are collected. An inbound on one of these ports
            // carries traffic from a local chain, not from apps.
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.getJSONObject(i)
                if (ob.optString("protocol") !in setOf("socks", "http")) continue
                val servers = ob.optJSONObject("settings")?.optJSONArray("servers") ?: continue
                for (j in 0 until servers.length()) {
                    val server = servers.getJSONObject(j)
                    if (server.optString("address") in setOf("127.0.0.1", "::1", "localhost")) {
                        proxyOutboundPorts.add(server.optInt("port"))
                    }
                }
            }

            // Tags already used by inbounds
            val usedInTags = mutableSetOf<String>()
            for (i in 0 until inbounds.length()) usedInTags.add(inbounds.getJSONObject(i).optString("tag"))
            val appInTags = mutableListOf<String>()

            for (i in 0 until inbounds.length()) {
                val inbound  = inbounds.getJSONObject(i)
                val protocol = inbound.optString("protocol")
                if (protocol !in setOf("mixed", "socks", "http", "tun")) continue

                // Inbound serving a local proxy outbound — see comment above.
                if (inbound.optInt("port", -1) in proxyOutboundPorts) continue

                // An untagged inbound gets "incy-app-in-<index>", with "-entry" appended until the
                // tag is free. For example, index 2 with "incy-app-in-2" already taken becomes
                // "incy-app-in-2-entry".
                val tag = inbound.optString("tag").ifBlank {
                    var t = "incy-app-in-$i"
                    while (t in usedInTags) t += "-entry"
                    inbound.put("tag", t)
                    usedInTags.add(t)
                    t
                }
                appInTags.add(tag)
            }

            // With no app inbound left after the exclusions, no rules are added.
            if (appInTags.isEmpty()) return

            val appRules = JSONArray()

            if (appRoutingMode == "proxy") {
                // 1. DNS interception: UDP/TCP 53 of selected apps → DNS outbound, if one is declared.
                val rawDnsOb = (0 until outbounds.length())
                    .map { outbounds.getJSONObject(it) }
                    .firstOrNull { it.optString("protocol") == "dns" }
                // The first dns outbound is used, and only if it has a non-blank tag; otherwise no
                // interception rule is written.
                val dnsOutboundTag = rawDnsOb?.optString("tag")?.takeIf { it.isNotBlank() }
                if (dnsOutboundTag != null) {
                    appRules.put(
                        JSONObject()
                            .put("type", "field")
                            .put("inboundTag", JSONArray(appInTags))
                            .put("ip", JSONArray(listOf("198.18.0.2", "10.0.0.2")))
                            .put("port", "53")
                            .put("outboundTag", dnsOutboundTag)
                    )
                }

                // 2. Queries made by the DNS module itself (its tag and its servers' tags) → direct.
                val dnsConfig = json.optJSONObject("dns")
                if (dnsConfig != null) {
                    // A DNS section without a tag is given "incy-app-dns", so its queries can be
                    // matched by inbound tag.
                    if (dnsConfig.optString("tag").isBlank()) {
                        dnsConfig.put("tag", "incy-app-dns")
                    }
                    val dnsTags = mutableSetOf(dnsConfig.getString("tag"))
                    val dnsServers = dnsConfig.optJSONArray("servers")
                    if (dnsServers != null) {
                        for (i in 0 until dnsServers.length()) {
                            val server = dnsServers.optJSONObject(i) ?: continue
                            server.optString("tag")?.takeIf { it.isNotBlank() }?.let { dnsTags.add(it) }
                        }
                    }
                    appRules.put(JSONObject()
                        .put("type", "field")
                        .put("inboundTag", JSONArray(dnsTags))
                        .put("outboundTag", "direct"))
                }
            }

            for (rule in rules) {
                // The caller's rule objects are changed in place: any inboundTag they carried is
                // replaced with the app inbound tags.
                rule.put("inboundTag", JSONArray(appInTags))
                appRules.put(rule)
            }

            // In "proxy" mode everything else from the app inbounds goes direct, so only the
            // listed processes reach the proxy.
            if (appRoutingMode == "proxy") {
                appRules.put(JSONObject()
                    .put("type", "field")
                    .put("inboundTag", JSONArray(appInTags))
                    .put("network", "tcp,udp")
                    .put("outboundTag", "direct"))
            }

            val routing  = json.optJSONObject("routing") ?: JSONObject().also { json.put("routing", it) }
            val existing = routing.optJSONArray("rules")
            if (existing != null) for (i in 0 until existing.length()) appRules.put(existing.get(i))
            routing.put("rules", appRules)
        }

        /**
         * Xray uses the first outbound as the default one. Moves the freedom outbound
         * tagged "direct" to the front, adding one if it is missing.
         */
        private fun ensureDirectOutbound(json: JSONObject) {
            // Three outcomes. With no freedom "direct" outbound, a new one is put first. With one
            // at index 0, nothing changes. With one elsewhere, it is moved to the front. For
            // example, [proxy, block, direct] becomes [direct, proxy, block]. An empty or missing
            // outbounds array is left as it is.
            val outbounds = json.optJSONArray("outbounds") ?: return
            if (outbounds.length() == 0) return
            var directIdx = -1
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.optJSONObject(i) ?: continue
                if (ob.optString("tag") == "direct" && ob.optString("protocol") == "freedom") {
                    directIdx = i
                    break
                }
            }
            if (directIdx < 0) {
                val freedom = JSONObject().apply {
                    put("tag", "direct")
                    put("protocol", "freedom")
                    put("settings", JSONObject().apply { put("ipsBlocked", JSONArray()) })
                }
                val newOut = JSONArray().apply {
                    put(freedom)
                    for (i in 0 until outbounds.length()) put(outbounds.get(i))
                }
                json.put("outbounds", newOut)
                return
            }
            if (directIdx == 0) return
            val newOut = JSONArray().apply {
                put(outbounds.get(directIdx))
                for (i in 0 until outbounds.length()) if (i != directIdx) put(outbounds.get(i))
            }
            json.put("outbounds", newOut)
        }

        /**
         * Builds the DNS section; with a routing profile it also adds hosts,
         * domain-specific servers and a bootstrap server for a WireGuard host name.
         */
        private fun buildDnsConfig(config: VLESSConfig, profile: RoutingProfile?, options: ConnectionOptions): JSONObject {
            val isGeo   = options.geoEnabled
            // Fake DNS here comes from options.forceFakeDns or the profile's flag.
            val fakeDns = options.forceFakeDns || profile?.fakeDns ?: false
            val strategy = options.ipStrategy
            return JSONObject().apply {
                // Examples: fake DNS with strategy "auto" gives "UseIP". Strategy "ipv6" gives
                // "UseIPv6" whether or not fake DNS is on. Strategy "ipv4" without fake DNS falls
                // to "UseIPv4".
                put("queryStrategy", when {
                    fakeDns && strategy != "ipv6" -> "UseIP"
                    strategy == "ipv6"            -> "UseIPv6"
                    strategy == "auto"            -> "UseIP"
                    else                          -> "UseIPv4"
                })
                // Without a profile only public servers are listed, preceded by fakedns when it is
                // on; no tag and no hosts are set.
                if (profile == null) {
                    put("servers", JSONArray().apply {
                        if (fakeDns) put(JSONObject().put("address", "fakedns"))
                        put("1.1.1.1"); put("8.8.8.8")
                    })
                } else {
                    put("hosts", JSONObject().apply {
                        profile.hostEntries.map { it.trim() }.filter { it.isNotEmpty() }
                            .filterOutGeoRules(isGeo)
                            .forEach { put(it, "127.0.0.1") }
                        profile.hosts.forEach { (k, v) -> put(k, v) }
                    })

                    val primary  = DnsAddressResolver.resolve(profile, false)
                    val domestic = DnsAddressResolver.resolve(profile, true)
                    // The "dns" tag is what the first buildConfig's DNS routing rule sends through
                    // "proxy".
                    put("tag", "dns")
                    put("servers", JSONArray().apply {
                        if (fakeDns) put(JSONObject().put("address", "fakedns"))
                        // Server order is fakedns, the primary server, the primary server again
                        // for serverDomains, the domestic server for its domains, and the
                        // WireGuard bootstrap server. Entries with domains are written only when
                        // their lists are non-empty after filtering.
                        put(primary)
                        val serverDomains = profile.serverDomains.map { it.trim() }.filter { it.isNotEmpty() }.filterOutGeoRules(isGeo)
                        if (serverDomains.isNotEmpty()) {
                            put(JSONObject().apply {
                                put("address", primary)
                                put("domains", JSONArray(serverDomains))
                            })
                        }
                        // A blank domestic address skips the domestic server. skipFallback keeps
                        // it out of queries for other domains, and its tag matches the
                        // "domestic_dns" direct rule.
                        if (domestic.isNotBlank()) {
                            val domesticDomains = profile.domesticDomains.map { it.trim() }.filter { it.isNotEmpty() }.filterOutGeoRules(isGeo)
                            if (domesticDomains.isNotEmpty()) {
                                put(JSONObject().apply {
                                    put("address", domestic)
                                    put("domains", JSONArray(domesticDomains))
                                    put("skipFallback", true)
                                    put("tag", "domestic_dns")
                                })
                            }
                        }
                        if (config.protocol == ProxyProtocol.WIREGUARD) {
                            normalizeHostname(config.address)?.let { wgHost ->
                                put(JSONObject().apply {
                                    put("address", "1.1.1.1")
                                    put("port", 53)
                                    put("domains", JSONArray(listOf("full:$wgHost")))
                                    put("skipFallback", true)
                                    put("tag", "wg_bootstrap_dns")
                                })
                            }
                        }
                    })
                }
            }
        }

        private fun normalizeHostname(address: String): String? {
            val host = address.trim()
            if (host.isEmpty()) return null
            if (Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$").matches(host)) return null // IPv4
            if (host.contains(":")) return null // IPv6
            return host
        }

        // The port lands in 10000..59999 unless given. For example, a clock reading ending in
        // 123456 ms gives 123456 % 50000 = 23456, so the port is 33456.
        fun generateSingleConfig(rawConfig: String, port: Int = 10000 + (System.currentTimeMillis() % 50000).toInt()): String {
            // The rewritten config comes back unchanged when there are no outbounds, no non-system
            // outbound is found, the chosen tag is empty, or parsing fails.
            val config = ProxyChainRewriter.rewriteProxySettings(rawConfig)
            return try {
                val json = JSONObject(config)
                val outbounds = json.optJSONArray("outbounds") ?: return config
                val knownProtocols = setOf("vless", "vmess", "trojan", "shadowsocks", "ss")
                val systemProtocols = setOf("freedom", "blackhole", "dns", "loopback")

                // Prefer the first outbound with a known protocol and TLS or REALITY security;
                // otherwise fall back to the first non-system outbound.
                var bestOutbound: JSONObject? = null
                var bestTag: String? = null
                var fallbackOutbound: JSONObject? = null
                var fallbackTag: String? = null

                // Example: [freedom, vmess "a" without security, vless "b" with tls] gives "b". If
                // "b" were absent, "a" would be used as the fallback.
                for (i in 0 until outbounds.length()) {
                    val ob = outbounds.getJSONObject(i)
                    val protocol = ob.optString("protocol", "").lowercase()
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

                if (outbound != null && !tag.isNullOrEmpty()) {
                    val singleJson = JSONObject()
                    // The result has logging off, one mixed inbound on loopback without auth, the
                    // outbounds from ProxyChainRewriter.buildOutbounds, public DNS servers, and
                    // two rules.
                    singleJson.put("log", JSONObject().put("loglevel", "none"))

                    val inTag = "mixed-in"
                    val socksInbound = JSONObject()
                    socksInbound.put("tag", inTag)
                    socksInbound.put("port", port)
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
                    // The port-53 rule comes first, so DNS traffic goes to dns-out before the rule
                    // sending everything else from mixed-in to the chosen tag.
                    rules.put(JSONObject().put("type", "field").put("port", "53").put("outboundTag", "dns-out"))
                    rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put(inTag)).put("outboundTag", tag))
                    routing.put("rules", rules)
                    singleJson.put("routing", routing)

                    singleJson.toString()
                } else {
                    config
                }
            } catch (e: Exception) {
                config
            }
        }

        /**
         * Builds a list of routed configs, one per selected outbound, so the caller can try each of them.
         */
        fun generateConfigs(rawConfig: String, port: Int = 10000 + (System.currentTimeMillis() % 50000).toInt()): List<String> {
            val config = ProxyChainRewriter.rewriteProxySettings(rawConfig)
            return try {
                val json = JSONObject(config)
                // Every path that cannot build several configs falls back to a one-element list
                // from generateSingleConfig with the raw input and the same port.
                val outbounds = json.optJSONArray("outbounds") ?: return listOf(generateSingleConfig(rawConfig, port))
                val knownProtocols = setOf("vless", "vmess", "trojan", "shadowsocks", "ss")
                val systemProtocols = setOf("freedom", "blackhole", "dns", "loopback")

                val candidates = mutableListOf<Pair<JSONObject, String>>()
                for (i in 0 until outbounds.length()) {
                    val ob = outbounds.getJSONObject(i)
                    val protocol = ob.optString("protocol", "").lowercase()
                    if (protocol in systemProtocols) continue
                    // An untagged candidate gets "proxy-<index>", which is used only in the
                    // routing rule of its config.
                    val tag = ob.optString("tag").ifEmpty { "proxy-$i" }
                    candidates.add(ob to tag)
                }

                // Zero or one candidate falls back to generateSingleConfig.
                if (candidates.size <= 1) {
                    return listOf(generateSingleConfig(rawConfig, port))
                }

                // TLS or REALITY outbounds with a known protocol are preferred. When none match,
                // all candidates stay in.
                val preferred = candidates.filter { (ob, _) ->
                    val protocol = ob.optString("protocol", "").lowercase()
                    val security = ob.optJSONObject("streamSettings")?.optString("security", "")?.lowercase() ?: ""
                    protocol in knownProtocols && security in listOf("tls", "reality")
                }.ifEmpty { candidates }

                // Cap the number of failover configs.
                val maxConfigs = 10
                // Example: 25 preferred outbounds give a step of 2.5 and pick indices 0, 2, 5, 7,
                // 10, 12, 15, 17, 20 and 22. Lists of up to 10 are used whole.
                val limited = if (preferred.size <= maxConfigs) {
                    preferred
                } else {
                    // Spread selection evenly across the list.
                    val step = preferred.size / maxConfigs.toDouble()
                    (0 until maxConfigs).map { tagIndex ->
                        preferred[(tagIndex * step).toInt()]
                    }
                }

                // Each config has the same shape as generateSingleConfig's output and the same
                // port, so only one of them can run at a time on that port.
                limited.map { (ob, tag) ->
                    val singleJson = JSONObject()
                    singleJson.put("log", JSONObject().put("loglevel", "none"))

                    val inTag = "mixed-in"
                    val socksInbound = JSONObject()
                    socksInbound.put("tag", inTag)
                    socksInbound.put("port", port)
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
                listOf(generateSingleConfig(rawConfig, port))
            }
        }

        /**
         * Rename extra keys (sessionKey → SessionIDKey, sessionPlacement → SessionIDPlacement).
         */
        private fun sanitizeExtra(streamSettings: JSONObject?) {
            // A null settings object, or one without an extra object, is left alone.
            val extra = streamSettings?.optJSONObject("extra") ?: return
            renameSessionKeys(extra)
        }

        /**
         * When both keys exist, the new key's value is kept and the old key is still removed. For
         * example, {sessionKey: a, SessionIDKey: b} becomes {SessionIDKey: b}.
         */
        private fun renameKey(obj: JSONObject, oldKey: String, newKey: String) {
            if (obj.has(oldKey) && !obj.has(newKey)) {
                obj.put(newKey, obj.get(oldKey))
            }
            if (obj.has(oldKey)) obj.remove(oldKey)
        }

        private fun renameSessionKeys(extra: JSONObject) {
            renameKey(extra, "sessionKey", "SessionIDKey")
            renameKey(extra, "sessionPlacement", "SessionIDPlacement")
        }

        private fun buildTunInbound(options: ConnectionOptions, fakeDnsActive: Boolean): JSONObject {
            // On macOS the device is always named "utun244"; elsewhere the name comes from
            // CoreController.
            val tunDevice = if (PlatformInfo.isMac) "utun244" else CoreController.TUN_DEVICE

            // An IPv6 gateway is added only with strategy "ipv6" and a known IPv6 address.
            val gateway = JSONArray().apply {
                put(options.address)
                if (options.ipStrategy == "ipv6" && options.ipv6Address != null) {
                    put(options.ipv6Address)
                }
            }
            val settings = JSONObject().apply {
                put("name", tunDevice)
                // The MTU falls back to CoreController.TUN_MTU.
                put("mtu", options.mtu ?: CoreController.TUN_MTU)
                put("gateway", gateway)
                // DNS resolvers for the TUN device.
                put("dns", JSONArray().apply {
                    resolveDnsServers(options).forEach { put(it) }
                })
                // On Windows the IPv4 default route is always requested, and the IPv6 one only
                // with strategy "ipv6".
                if (PlatformInfo.isWindows) {
                    val autoSystemRoutes = JSONArray().apply {
                        put("0.0.0.0/0")
                        if (options.ipStrategy == "ipv6") {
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
                    // Sniffing is on when either flag is set. Fake DNS alone adds only "fakedns"
                    // and switches to metadata-only sniffing, and fake DNS also turns routeOnly
                    // off.
                    put("enabled", options.sniffing || fakeDnsActive)
                    put("destOverride", JSONArray().apply {
                        if (options.sniffing) {
                            put("quic")
                            put("tls")
                            put("http")
                        }
                        if (fakeDnsActive) {
                            put("fakedns")
                        }
                    })
                    put("metadataOnly", !options.sniffing && fakeDnsActive)
                    put("routeOnly", !fakeDnsActive)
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

        /**
         * Returns null when there is neither an interface nor a positive mark, so callers add no
         * streamSettings at all.
         */
        private fun buildSocketOptions(options: ConnectionOptions): JSONObject? {
            val hasBindInterface = options.bindInterface != null
            val hasMark = options.routingMark > 0
            if (!hasBindInterface && !hasMark) return null

            return JSONObject().apply {
                options.bindInterface?.let { put("interface", it) }
                if (hasMark) {
                    put("mark", options.routingMark)
                }
            }
        }

        /**
         * The sense is the opposite of filterOutGeoRules: true here strips geo entries. Blank
         * entries are dropped and the rest trimmed in both cases, and the prefixes match in any
         * case.
         */
        private fun filterNonGeoEntries(stripGeoRules: Boolean, entries: List<String>): List<String> {
            val cleaned = entries.map { it.trim() }.filter { it.isNotEmpty() }
            return if (stripGeoRules) {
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
                value.all { it.isDigit() || it == '.' || it == ':' || it in 'a'..'f' || it in 'A'..'F' }
            } catch (e: Exception) {
                false
            }
        }

    /**
     * Picks the profile lists for one rule type. Block and direct always use outboundTag with
     * their own name; proxy uses the caller's key and value. Unknown types give no rules. The
     * result has a domain rule and an IP rule, each only when its list is non-empty after
     * filtering.
     */
    private fun buildRoutingRules(
        profile: RoutingProfile,
        ruleProxyKey: String,
        ruleProxyValue: String,
        stripGeoRules: Boolean,
        ruleType: String,
    ): List<JSONObject> {
        val rawDomains: List<String>
        val rawIps: List<String>
        val tag: String
        val tagVal: String
        when (ruleType) {
            "direct" -> {
                rawDomains = profile.directDomains; rawIps = profile.directIps
                tag = "outboundTag"; tagVal = "direct"
            }
            "block" -> {
                rawDomains = profile.blockDomains; rawIps = profile.blockIps
                tag = "outboundTag"; tagVal = "block"
            }
            "proxy" -> {
                rawDomains = profile.proxyDomains; rawIps = profile.proxyIps
                tag = ruleProxyKey; tagVal = ruleProxyValue
            }
            else -> return emptyList()
        }
        val domains = filterNonGeoEntries(stripGeoRules, rawDomains)
        val ips = filterNonGeoEntries(stripGeoRules, rawIps)

        val rules = mutableListOf<JSONObject>()
        if (domains.isNotEmpty()) {
            rules.add(JSONObject().apply {
                put("type", "field")
                put("domain", JSONArray().apply { domains.forEach { put(it) } })
                put(tag, tagVal)
            })
        }
        if (ips.isNotEmpty()) {
            rules.add(JSONObject().apply {
                put("type", "field")
                put("ip", JSONArray().apply { ips.forEach { put(it) } })
                put(tag, tagVal)
            })
        }
        return rules
    }

    // Returns the address itself, or the host part of a URL-like string, if it passes isValidIpAddress.
    private fun extractHost(domain: String?): String? {
        if (domain.isNullOrBlank()) return null
        val trimmed = domain.trim()
        if (isValidIpAddress(trimmed)) return trimmed
        val withoutScheme = trimmed.substringAfter("//", trimmed)
        val host = withoutScheme.substringBefore("/").substringBefore(":")
        return if (isValidIpAddress(host)) host else null
    }
}

package llc.itdev.incy.service

import llc.itdev.incy.domain.model.ConnectionOptions
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONArray
import org.json.JSONObject

class ConfigBuilder {
    companion object {
        /**
         * Outbounds with these protocols are never chosen as the core target.
         */
        private val SPECIAL_OUTBOUND_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")
    }

    // Builds the final Xray JSON configuration from a base config string: adjusts inbounds,
    // logging, routing rules, DNS, outbounds and policy. On any error the rewritten input is returned.
    private fun buildConfig(
        cfg: String,
        port: Int,
        level: String?,
        dnsLogPath: String?,
        profile: RoutingProfile?,
        dns: String,
        ip: String?,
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
        // The rewrite runs outside the try, so an exception from it is not caught here, while
        // every later failure falls back to this rewritten string.
        val rewritten = ProxyChainRewriter.rewriteProxySettings(cfg)
        return try {
            val root = JSONObject(rewritten)
            var appliedRules: List<JSONObject> = emptyList()

            val inbounds = root.optJSONArray("inbounds") ?: JSONArray().also { root.put("inbounds", it) }
            val dnsCfg = root.optJSONObject("dns")
            val hasDnsServers = (dnsCfg?.optJSONArray("servers")?.length() ?: 0) > 0
            if (!hasDnsServers && profile?.fakeDnsEnabled == true && !TunConfigHelper.hasFakeDns(root)) {
                root.put("fakedns", JSONArray().put(JSONObject().put("ipPool", "198.19.0.0/16").put("poolSize", 65535)))
            }

            // This is read after the possible insertion above, so the sniffing settings see the
            // new pool.
            val fakeDnsActive = TunConfigHelper.hasFakeDns(root)

            if (level != null || dnsLogPath != null) {
                val log = root.optJSONObject("log") ?: JSONObject()
                if (level != null) log.put("loglevel", level)
                if (dnsLogPath != null) {
                    log.put("error", dnsLogPath)
                    log.put("access", "none")
                    // The effective level is the passed level, else the existing loglevel, else
                    // "warning". DNS logging is kept only at "debug".
                    if ((level ?: log.optString("loglevel", "warning")).lowercase() != "debug") {
                        log.put("dnsLog", false)
                    }
                }
                root.put("log", log)
            }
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
                            // Only loopback upstreams count, and port 0 is ignored. An inbound on
                            // one of these ports is exempt from auth unless it is the primary.
                            if (address == "127.0.0.1" || address == "::1" || address == "localhost") {
                                if (p > 0) exemptPorts.add(p)
                            }
                        }
                    }
                }
            }

            // This pass collects inbound tags and also rewrites wildcard domains in place inside
            // the config's rules.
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
                            if (dom.contains("*")) {
                                val baseDomain = if (dom.startsWith("domain:")) dom.removePrefix("domain:") else dom
                                // For example, "domain:*.example.com" becomes
                                // "regexp:.*\.example\.com". No anchors are added, so the pattern
                                // can match anywhere in the name.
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

                if (isSocksOrMixed || isHttp) {
                    var userPreposition = false
                    val inboundPort = ib.optInt("port", 0)
                    val listen = ib.optString("listen", "")
                    // This is true when the port is 0 or listen is empty.
                    val hasListenOrPort = inboundPort == 0 || listen.isEmpty()

                    // An inbound that a routing rule names by inboundTag and that has port 0 or an
                    // empty listen is left as is: no listen change, no auth, no sniffing, and it
                    // does not count toward hasInboundMixed.
                    if (tag.isNotEmpty() && ruleTaggedInbounds.contains(tag) && hasListenOrPort) {
                        userPreposition = true
                    }

                    if (!userPreposition) {
                        // Every other socks, mixed or http inbound has its listen overwritten,
                        // replacing any address already set.
                        ib.put("listen", if (allowLan) "0.0.0.0" else "127.0.0.1")
                    }

                    // http inbounds never set this, so a config with only http inbounds still gets
                    // the mixed-in inbound.
                    if (isSocksOrMixed && !userPreposition) hasInboundMixed = true

                    if (userPreposition) continue

                    val settings = ib.optJSONObject("settings") ?: JSONObject().also { ib.put("settings", it) }
                    val accounts = settings.optJSONArray("accounts")
                    val hasAccounts = settings.optString("auth", "") == "password" ||
                            (accounts != null && accounts.length() > 0)
                    // The primary inbound is the one on the given port. Its auth follows the
                    // credentials alone and ignores the socksAuth and httpAuth flags.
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

                    // The primary inbound always gets its accounts replaced. Other inbounds get
                    // accounts only when they have none yet, so existing accounts are kept. Only
                    // socks and mixed get the auth field.
                    if (needsAuth && (!hasAccounts || isPrimary)) {
                        if (isSocksOrMixed) {
                            settings.put("auth", "password")
                        }
                        settings.put(
                            "accounts",
                            JSONArray().put(JSONObject().put("user", user).put("pass", pass))
                        )
                    } else if (!needsAuth && isPrimary && hasAccounts) {
                        if (isSocksOrMixed) {
                            settings.put("auth", "noauth")
                        }
                        settings.remove("accounts")
                    }

                    if (isSocksOrMixed && disableUdp) {
                        settings.put("udp", false)
                    }

                    // A sniffing block already in the config is never touched.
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
                            // metadataOnly is true only when fake DNS is active but enableFakeDns
                            // is off.
                            put("metadataOnly", !enableFakeDns && fakeDnsActive)
                            // routeOnly is off while fake DNS is active, so the sniffed domain
                            // replaces the fake-pool destination instead of being used only for
                            // routing.
                            put("routeOnly", !fakeDnsActive)
                        })
                    }
                }
            }

            // The fallback inbound on the primary port takes password auth whenever both user and
            // pass are non-empty, whatever socksAuth says.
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

            if (!root.has("stats")) {
                root.put("stats", JSONObject())
            }
            val routing = root.optJSONObject("routing")
            // The api object, the api-in inbound on loopback port 10813 and its routing rule are
            // added only when no api exists. The rule is prepended so no user rule can capture
            // that traffic first.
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
                // This routing was read before any routing object is created, so without existing
                // routing no api rule is added.
                if (routing != null) {
                    val rules = routing.optJSONArray("rules") ?: JSONArray()
                    val newRules = JSONArray()
                    newRules.put(JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", JSONArray().put("api-in"))
                        put("outboundTag", "api")
                    })
                    // The rule objects are reused as they are, so edits made earlier to them carry
                    // over.
                    for (i in 0 until rules.length()) newRules.put(rules.get(i))
                    routing.put("rules", newRules)
                }
            }

            // All four counters are switched on, and existing system policy keys are kept.
            val policy = root.optJSONObject("policy") ?: JSONObject()
            val systemPolicy = policy.optJSONObject("system") ?: JSONObject()
            systemPolicy.put("statsOutboundDownlink", true)
            systemPolicy.put("statsOutboundUplink", true)
            systemPolicy.put("statsInboundDownlink", true)
            systemPolicy.put("statsInboundUplink", true)
            policy.put("system", systemPolicy)
            root.put("policy", policy)

            // Balancer fallbacks are repaired only when an observatory is configured. A fallback
            // that is empty or names no existing outbound is replaced by the computed tag.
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
                        // If the computed fallback is "direct" and no outbound has that tag, a
                        // plain freedom outbound is added so the fallback resolves.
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

            if (profile != null) {

                val dnsCfgProfile = root.optJSONObject("dns")
                val hasExistingDnsServers = (dnsCfgProfile?.optJSONArray("servers")?.length() ?: 0) > 0

                if (!hasExistingDnsServers) {
                    // geosite: and ext: entries are removed only from the copy used to build DNS.
                    // The routing rules below receive the flag separately.
                    val fallbackProfile = if (stripGeoRules) {
                        profile.copy(
                            blockDomains = profile.blockDomains.filterNot { it.startsWith("geosite:") || it.startsWith("ext:") },
                            proxyDomains = profile.proxyDomains.filterNot { it.startsWith("geosite:") || it.startsWith("ext:") },
                            directDomains = profile.directDomains.filterNot { it.startsWith("geosite:") || it.startsWith("ext:") }
                        )
                    } else {
                        profile
                    }
                    root.put(
                        "dns",
                        buildDnsConfigFor(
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

                // The core target is the first balancer's tag, used as balancerTag. Otherwise it
                // is the first tagged outbound whose protocol is not special. Otherwise it is
                // "proxy".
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

                var hasDirect = false
                var hasReject = false
                val outboundArray = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
                for (i in 0 until outboundArray.length()) {
                    val obj = outboundArray.optJSONObject(i) ?: continue
                    val tag = obj.optString("tag")
                    val protocol = obj.optString("protocol")
                    // direct counts only with tag "direct" and protocol freedom. Any blackhole
                    // counts as a reject outbound, whatever its tag.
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

                val ipRules = buildRoutingRules(profile, targetTag, coreTag, stripGeoRules, "block")
                val proxyRules = buildRoutingRules(profile, targetTag, coreTag, stripGeoRules, "proxy")
                val directRules = buildRoutingRules(profile, targetTag, coreTag, stripGeoRules, "direct")

                // Bypass rules are not inserted into routing here. They are only kept in
                // appliedRules and added by applyRoutingRules near the end.
                val bypassRules = if (bypassEnabled && bypassList.isNotEmpty()) {
                    buildRoutingRules(bypassList, bypassMode, targetTag, coreTag, "direct")
                } else {
                    emptyList<JSONObject>()
                }

                val newRules = JSONArray()
                appliedRules = bypassRules

                // Original rules come first, then the block, proxy and direct profile rules.
                // Because Xray takes the first matching rule, the config's own rules win over the
                // profile.
                for (i in 0 until originalRules.length()) {
                    newRules.put(originalRules.get(i))
                }

                for (r in ipRules) newRules.put(r)
                for (r in proxyRules) newRules.put(r)
                for (r in directRules) newRules.put(r)

                routing.put("rules", newRules)

                // DNS tags are made unique with uniqueTag. The new rules are prepended so DNS
                // traffic is routed before any other rule: profile DNS goes to the core target,
                // domestic DNS goes direct, and port 53 from client inbounds goes to the dns
                // outbound.
                if (!hasExistingDnsServers) {
                    val dnsObj = root.getJSONObject("dns")
                    val profileDnsTag = ConfigPatcher.uniqueTag(root, "incy-profile-dns")
                    dnsObj.put("tag", profileDnsTag)
                    val domesticDnsTag = ConfigPatcher.uniqueTag(root, "incy-profile-domestic-dns")
                    // getJSONArray throws if the built DNS has no servers, which sends the whole
                    // build to the fallback.
                    val servers = dnsObj.getJSONArray("servers")
                    for (i in 0 until servers.length()) {
                        val srv = servers.optJSONObject(i) ?: continue
                        if (srv.optString("tag") == "domestic_dns") srv.put("tag", domesticDnsTag)
                    }
                    val dnsOutboundTag = ConfigPatcher.uniqueTag(root, "incy-profile-dns-out")
                    outboundArray.put(JSONObject().put("tag", dnsOutboundTag).put("protocol", "dns"))
                    val consumedInboundTags = JSONArray()
                    // Only inbounds already present are scanned, so the tun inbound injected later
                    // is not in this list. Blank tags are filled in so each client inbound can be
                    // named in the rule.
                    for (ii in 0 until inbounds.length()) {
                        val ib2 = inbounds.getJSONObject(ii)
                        val protoObj = ib2.optString("protocol")
                        if (protoObj in setOf("socks", "mixed", "http", "tun")) {
                            if (ib2.optString("tag").isBlank()) {
                                ib2.put("tag", ConfigPatcher.uniqueTag(root, "incy-profile-client"))
                            }
                            consumedInboundTags.put(ib2.getString("tag"))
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
                    for (i in 0 until newRules.length()) dnsRules.put(newRules.get(i))
                    routing.put("rules", dnsRules)
                    ConfigPatcher.patch(root)
                }

                // The direct outbound is ensured only in "proxy" bypass mode.
                if (bypassRules.isNotEmpty() && bypassMode == "proxy") {
                    ensureDirectOutbound(root)
                }
            } else if (bypassEnabled && bypassList.isNotEmpty()) {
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
            if (ip != null) {
                val globalOutbounds = root.optJSONArray("outbounds")
                if (globalOutbounds != null) {
                    for (i in 0 until globalOutbounds.length()) {
                        val obj = globalOutbounds.getJSONObject(i)
                        val protocol = obj.optString("protocol", "")
                        // freedom and dns outbounds are not skipped and get bound too.
                        if (protocol == "blackhole" || protocol == "loopback") continue
                        if (protocol == "socks" || protocol == "http") {
                            val servers = obj.optJSONObject("settings")?.optJSONArray("servers")
                            if (servers != null && servers.length() > 0) {
                                // Only the first server's address decides whether a socks or http
                                // outbound counts as local.
                                val addr = servers.getJSONObject(0).optString("address", "")
                                if (addr == "localhost" || addr == "::1" || addr == "127.0.0.1") continue
                            }
                        }
                        // Existing stream and sockopt settings are kept. Only the interface is
                        // set.
                        val streamSettings = obj.optJSONObject("streamSettings") ?: JSONObject()
                        val sockopt = streamSettings.optJSONObject("sockopt") ?: JSONObject()
                        sockopt.put("interface", ip)
                        streamSettings.put("sockopt", sockopt)
                        obj.put("streamSettings", streamSettings)
                    }
                }
            }

            // When no options are passed, sniffing follows enableFakeDns. Without xrayTun, null is
            // passed and injectTunIntoConfig still runs.
            val customInbounds = if (xrayTun) {
                buildTunInbound(options ?: ConnectionOptions(sniffing = enableFakeDns), fakeDnsActive)
            } else {
                null
            }
            TunConfigHelper.injectTunIntoConfig(root, customInbounds, port)

            val finalOutbounds = root.optJSONArray("outbounds")
            if (finalOutbounds != null) {
                for (i in 0 until finalOutbounds.length()) {
                    val ob = finalOutbounds.optJSONObject(i) ?: continue
                    val streamSettings = ob.optJSONObject("streamSettings") ?: continue
                    // Only outbounds that have streamSettings are visited. Both the xhttp and
                    // splithttp keys are cleaned.
                    sanitizeExtra(streamSettings.optJSONObject("xhttpSettings"))
                    sanitizeExtra(streamSettings.optJSONObject("splithttpSettings"))
                }
            }

            // This runs after all outbound and tun changes. appliedRules stays empty when neither
            // the profile branch nor the bypass branch ran.
            applyRoutingRules(root, appliedRules, bypassMode)
            if (xrayTun) {
                // Forcing IPs to direct happens only in tun mode.
                applyForceIpToDirect(root)
            }

            root.toString()
        } catch (e: Exception) {
            rewritten
        }
    }
}

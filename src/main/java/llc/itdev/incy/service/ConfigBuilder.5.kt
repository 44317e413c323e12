package llc.itdev.incy.service

import llc.itdev.incy.domain.model.ConnectionOptions
import llc.itdev.incy.domain.model.DnsAddressResolver
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.ExecutableResolver
import llc.itdev.incy.platform.PlatformInfo
import org.json.JSONArray
import org.json.JSONObject

class ConfigBuilder {

    companion object {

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
            val processEntries = entries
                .mapNotNull { raw ->
                    val n = if (PlatformInfo.isWindows())
                        // On Windows the entry is first resolved to an executable path.
                        ExecutableResolver.resolveAppExecutable(raw.trim())
                    else raw.trim()
                    // Entries with a separator are kept as paths with forward slashes. Bare names
                    // lose a trailing ".exe" or ".EXE", but other casings are kept. The later
                    // distinct() is case-sensitive.
                    if (n.contains('/') || n.contains('\\'))
                        n.trim().replace('\\', '/').takeIf { it.isNotBlank() }
                    else n.trim().removeSuffix(".exe").removeSuffix(".EXE")
                        .takeIf { it.isNotBlank() }
                }
                .distinct()
                .toMutableList()

            // On Windows each path also adds its bare file name, so "C:/x/app.exe" adds "app".
            // Entries ending in "/" have no file name and are skipped.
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

            // An empty list makes applyRoutingRules return without touching the config.
            if (processEntries.isEmpty()) return emptyList()

            val rule = JSONObject().put("type", "field")
            // All processes share one rule. In "proxy" mode the value goes under the
            // caller-supplied key; any other mode sends them to the direct tag.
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
            // Nothing is changed when there are no rules, or no inbounds or outbounds array.
            if (rules.isEmpty()) return
            val inbounds  = json.optJSONArray("inbounds")  ?: return
            val outbounds = json.optJSONArray("outbounds") ?: return

            // Local ports used by socks/http outbounds. Inbounds on these ports
            // get no per-app rules.
            val proxyOutboundPorts = mutableSetOf<Int>()
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.getJSONObject(i)
                if (ob.optString("protocol") !in setOf("socks", "http")) continue
                val servers = ob.optJSONObject("settings")?.optJSONArray("servers") ?: continue
                for (j in 0 until servers.length()) {
                    val server = servers.getJSONObject(j)
                    // Only loopback servers count. A remote socks or http server never excludes an
                    // inbound.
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

                // An untagged inbound gets the tag "incy-app-in-<index>", with "-entry" appended
                // until it is unique, so "incy-app-in-2" already in use gives
                // "incy-app-in-2-entry". The tag is written back so the rules below can refer to
                // it.
                val tag = inbound.optString("tag").ifBlank {
                    var t = "incy-app-in-$i"
                    while (t in usedInTags) t += "-entry"
                    inbound.put("tag", t)
                    usedInTags.add(t)
                    t
                }
                appInTags.add(tag)
            }

            if (appInTags.isEmpty()) return

            val appRules = JSONArray()

            if (appRoutingMode == "proxy") {
                // 1. DNS interception: UDP/TCP 53 of selected apps → DNS outbound, if one is declared.
                val rawDnsOb = (0 until outbounds.length())
                    .map { outbounds.getJSONObject(it) }
                    .firstOrNull { it.optString("protocol") == "dns" }
                // A DNS outbound with a blank tag cannot be referenced, so no interception rule is
                // added for it.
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
                    // The DNS module needs a tag before its own queries can be matched by
                    // inboundTag.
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
                // This overwrites any inboundTag the rule already had, changing the caller's
                // objects in place.
                rule.put("inboundTag", JSONArray(appInTags))
                appRules.put(rule)
            }

            // This catch-all comes after the per-app rules, so in "proxy" mode only the listed
            // processes leave through the proxy, and all other traffic from app inbounds goes
            // direct.
            if (appRoutingMode == "proxy") {
                appRules.put(JSONObject()
                    .put("type", "field")
                    .put("inboundTag", JSONArray(appInTags))
                    .put("network", "tcp,udp")
                    .put("outboundTag", "direct"))
            }

            val routing  = json.optJSONObject("routing") ?: JSONObject().also { json.put("routing", it) }
            val existing = routing.optJSONArray("rules")
            // Rules already in the config are appended after the app rules, so the app rules are
            // matched first.
            if (existing != null) for (i in 0 until existing.length()) appRules.put(existing.get(i))
            routing.put("rules", appRules)
        }

        /**
         * Xray uses the first outbound as the default one. Moves the freedom outbound
         * tagged "direct" to the front, adding one if it is missing.
         */
        private fun ensureDirectOutbound(json: JSONObject) {
            val outbounds = json.optJSONArray("outbounds") ?: return
            // An empty outbounds array is left empty, and no direct outbound is added.
            if (outbounds.length() == 0) return
            var directIdx = -1
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.optJSONObject(i) ?: continue
                // Both tag and protocol must match. An outbound tagged "direct" with another
                // protocol does not count.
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
                // The new freedom outbound is prepended, and the rest keep their order.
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
            val isGeo   = options.geoFilterEnabled
            // Elvis binds tighter than ||, so without a profile fake DNS is on only when forced.
            val fakeDns = options.forceFakeDns || profile?.fakeDnsEnabled ?: false
            val strategy = options.ipStrategy
            return JSONObject().apply {
                // Example: with strategy "ipv4" and fake DNS on this gives "UseIP". "ipv6" always
                // gives "UseIPv6", and any unknown strategy gives "UseIPv4".
                put("queryStrategy", when {
                    fakeDns && strategy != "ipv6" -> "UseIP"
                    strategy == "ipv6"            -> "UseIPv6"
                    strategy == "auto"            -> "UseIP"
                    else                          -> "UseIPv4"
                })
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
                        profile.hostMappings.forEach { (k, v) -> put(k, v) }
                    })

                    val primary  = DnsAddressResolver.resolve(profile, false)
                    val domestic = DnsAddressResolver.resolve(profile, true)
                    // applyRoutingRules reads this tag to send the module's own queries direct.
                    put("tag", "dns")
                    put("servers", JSONArray().apply {
                        if (fakeDns) put(JSONObject().put("address", "fakedns"))
                        put(primary)
                        val serverDomains = profile.serverDomains.map { it.trim() }.filter { it.isNotEmpty() }.filterOutGeoRules(isGeo)
                        if (serverDomains.isNotEmpty()) {
                            put(JSONObject().apply {
                                put("address", primary)
                                put("domains", JSONArray(serverDomains))
                            })
                        }
                        // With no domestic server the domestic domains are dropped altogether.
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
                        // This is added only with a profile. An IP-address endpoint yields null
                        // and gets no bootstrap server.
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
            // Any colon counts as IPv6, so "host:port" also returns null.
            if (host.contains(":")) return null // IPv6
            return host
        }

    }
}

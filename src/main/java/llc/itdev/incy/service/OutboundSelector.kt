/*
 * Picks the tag of an outbound whose server address is a literal IP. It tries three sources in
 * order: outbounds whose tag starts with a preferred prefix, then the fallback tags of routing
 * balancers, then any outbound at all. It returns "direct" when none qualifies. Every pass uses
 * one local usability test, which rejects infrastructure protocols and reads the address from the
 * first vnext or servers entry.
 */
package llc.itdev.incy.service

import org.json.JSONObject

object OutboundSelector {
    /**
     * Finds the first usable outbound in the config JSON: one that does not use
     * an infrastructure protocol (freedom, blackhole, dns, etc.) and whose
     * server address is a literal IP address. Returns "direct" if none is found.
     */
    fun selectOutboundTag(
        configObject: JSONObject,
        routing: JSONObject,
        preferredTagPrefixes: List<String>,
    ): String {
        // Matches only the dotted four-group IPv4 shape, each group being one to three digits.
        val ipRe = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
        val infraProtos = setOf("freedom", "blackhole", "dns", "loopback", "socks", "http")

        val outbounds = configObject.optJSONArray("outbounds")
        if (outbounds == null) return "direct"

        fun isUsable(o: JSONObject): Boolean {
            if (o.optString("protocol") in infraProtos) return false
            val addr = extractOutboundAddress(o)
            return addr != null && isIpAddress(ipRe, addr)
        }

        // 1. Preferred tag prefixes
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            val tag = ob.optString("tag")
            // Outbounds are scanned in array order, so the earliest qualifying outbound wins. An
            // empty prefix list makes this pass return nothing.
            if (preferredTagPrefixes.any { tag.startsWith(it) } && isUsable(ob)) {
                return tag
            }
        }

        // 2. Load-balancer fallback
        val byTag = HashMap<String, JSONObject>()
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            // Untagged outbounds are left out of the map. If a tag repeats, the last outbound with
            // that tag is kept.
            val tag = ob.optString("tag").takeIf { it.isNotEmpty() } ?: continue
            byTag[tag] = ob
        }

        val balancers = routing.optJSONArray("balancers")
        if (balancers != null) {
            for (i in 0 until balancers.length()) {
                // A missing balancer object or fallbackTag becomes an empty string, which is never
                // a key in byTag, so that balancer is skipped.
                val fallbackTag = balancers.optJSONObject(i)?.optString("fallbackTag") ?: ""
                val fallback = byTag[fallbackTag]
                if (fallback != null && isUsable(fallback)) return fallbackTag
            }
        }

        // 3. First non-infra with IP address
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            // Can return an empty string if the first usable outbound has no tag.
            if (isUsable(ob)) return ob.optString("tag")
        }
        return "direct"
    }

    private fun extractOutboundAddress(obj: JSONObject): String? {
        val settings = obj.optJSONObject("settings") ?: return null
        // vnext is tried first; an absent or empty address there falls through to servers. Only
        // index 0 of either array is read.
        return settings.optJSONArray("vnext")?.optJSONObject(0)?.optString("address")
            ?.takeIf { it.isNotEmpty() }
            ?: settings.optJSONArray("servers")?.optJSONObject(0)?.optString("address")
                ?.takeIf { it.isNotEmpty() }
    }

    private fun isIpAddress(regex: Regex, s: String): Boolean {
        if (regex.matches(s)) return true
        if (s.contains(':') && s.matches(Regex("^[0-9a-fA-F:]+$"))) return true
        return false
    }
}

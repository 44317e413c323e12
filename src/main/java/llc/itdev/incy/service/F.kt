package llc.itdev.incy.service

import llc.itdev.incy.domain.model.RoutingProfile
import org.json.JSONArray
import org.json.JSONObject

class F {

    private fun buildRoutingRules(
        profile: RoutingProfile,
        ruleProxyKey: String,
        ruleProxyValue: String,
        hasGeoFiles: Boolean,
        ruleType: String,
    ): List<JSONObject> {
        val rawDomains: List<String>
        val rawIps: List<String>
        val tag: String
        val tagVal: String
        // Unknown rule types produce no rules. Only "proxy" takes its tag key and value from the
        // caller.
        when (ruleType) {
            "direct" -> {
                rawDomains = profile.u(); rawIps = profile.x()
                tag = "outboundTag"; tagVal = "direct"
            }
            "block" -> {
                rawDomains = profile.w(); rawIps = profile.z()
                tag = "outboundTag"; tagVal = "block"
            }
            "proxy" -> {
                rawDomains = profile.v(); rawIps = profile.y()
                tag = ruleProxyKey; tagVal = ruleProxyValue
            }
            else -> return emptyList()
        }
        val domains = filterNonGeoEntries(hasGeoFiles, rawDomains)
        val ips = filterNonGeoEntries(hasGeoFiles, rawIps)

        val rules = mutableListOf<JSONObject>()
        // Domains and IPs become separate rules with the same tag, and an empty list adds none, so
        // zero to two rules are returned.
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

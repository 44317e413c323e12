package llc.itdev.incy.domain.model

import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A routing profile: which domains and IPs go direct, through the proxy or to block, the DNS it
 * uses and the geo files its rules need. Its JSON form is the serialized class; links carry that
 * JSON as Base64.
 */
@Serializable
data class RoutingProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val isPreset: Boolean = false,
    val enabled: Boolean = true,
    // Unmatched traffic goes through the proxy; when false a catch-all rule sends it direct.
    val proxyByDefault: Boolean = true,
    val domainStrategy: DomainStrategy = DomainStrategy.AS_IS,
    // Null means the default block, proxy, direct order.
    val routeOrder: RouteOrder? = null,
    val directDomains: List<String> = emptyList(),
    val proxyDomains: List<String> = emptyList(),
    val blockDomains: List<String> = emptyList(),
    val directIps: List<String> = emptyList(),
    val proxyIps: List<String> = emptyList(),
    val blockIps: List<String> = emptyList(),
    val directIp: String = "",
    val proxyIp: String = "",
    val remoteDnsType: String = "DoU",
    val remoteDns: String = "1.1.1.1",
    val domesticDnsType: String = "DoU",
    val domesticDns: String = "",
    // Domains resolved by the remote and by the domestic DNS server.
    val serverDomains: List<String> = emptyList(),
    val domesticDomains: List<String> = emptyList(),
    val fakeDns: Boolean = false,
    // DNS hosts: name to address, and names answered with 127.0.0.1.
    val hosts: Map<String, String> = emptyMap(),
    val hostEntries: List<String> = emptyList(),
    val geoipUrl: String = "",
    val geositeUrl: String = "",
    val geoVersion: String? = null,
    val geoipHash: String? = null,
    val geositeHash: String? = null,
    // Where the profile came from; RoutingAutoUpdater refetches it from there.
    val sourceUrl: String? = null,
    val autoUpdate: Boolean = false,
    val updateInterval: Long = 3600L,
    val updatedAt: Long = 0L,
    val useGitHubRules: Boolean = false,
    val githubBaseUrl: String? = null,
) {
    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }

        // Longest first, so "://routing/" cannot match before "://routing/onadd/".
        private val linkMarkers = listOf(
            "://autorouting/onadd/", "://autorouting/add/", "://routing/onadd/", "://routing/add/", "://onadd/", "://routing/"
        )

        fun defaultProfile(): RoutingProfile = RoutingProfile(
            id = "default",
            name = "Default",
            isPreset = true,
            geoipUrl = "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat",
            geositeUrl = "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat"
        )

        fun presetProfiles(): List<RoutingProfile> = listOf(defaultProfile())

        /** The profile of a JSON object, or null when the text is not one. */
        fun fromJson(text: String): RoutingProfile? = try {
            json.decodeFromString<RoutingProfile>(text.trim())
        } catch (_: Exception) {
            null
        }

        /** The profile of Base64 JSON, standard or URL-safe, with or without padding. */
        fun fromBase64(text: String): RoutingProfile? {
            val cleaned = text.filterNot { it.isWhitespace() }.removeSuffix("/").replace('-', '+').replace('_', '/')
            val padded = cleaned + "=".repeat((4 - cleaned.length % 4) % 4)
            val decoded = try {
                String(Base64.getDecoder().decode(padded), Charsets.UTF_8)
            } catch (_: IllegalArgumentException) {
                return null
            }
            return fromJson(decoded)
        }

        /** JSON, or its Base64. */
        fun parseRaw(text: String): RoutingProfile? = fromJson(text) ?: fromBase64(text)

        /**
         * A routing link of any scheme (`incy://routing/add/<payload>`, `…/onadd/`, autorouting):
         * the payload is JSON or Base64, possibly percent-encoded. Null when there is no marker.
         */
        fun parseLink(text: String): RoutingProfile? {
            val trimmed = text.trim()
            val lower = trimmed.lowercase()
            val marker = linkMarkers.firstOrNull { lower.contains(it) } ?: return null
            val payload = trimmed.substring(lower.indexOf(marker) + marker.length).trim()
            return parseRaw(payload) ?: try {
                parseRaw(URLDecoder.decode(payload, "UTF-8"))
            } catch (_: IllegalArgumentException) {
                null
            }
        }

        fun decodeBase64(text: String): RoutingProfile? = fromBase64(text)

        fun decodePlain(text: String): RoutingProfile? = fromJson(text)

        fun decode(text: String): RoutingProfile? = parseRaw(text)

        fun parse(text: String): RoutingProfile? = parseLink(text)

        fun fromRaw(text: String): RoutingProfile? = parseRaw(text)
    }
}

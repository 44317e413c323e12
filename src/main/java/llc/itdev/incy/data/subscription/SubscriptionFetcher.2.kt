package llc.itdev.incy.data.subscription

import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionHeaders
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.AppLogger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches and parses VLESS subscription from remote URL.
 */
class SubscriptionFetcher {

    private val httpClient: OkHttpClient by lazy { createHttpClient() }

    /**
     * Fetch and parse a subscription from a URL.
     */
    suspend fun fetchSubscription(subscription: Subscription, url: String): Result<SubscriptionResult> =
        withContext(Dispatchers.IO) {
            // Any failure, including a non-2xx status, a network error or a timeout, is returned
            // as a failed Result instead of being thrown to the caller.
            runCatching {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "INCY/1.0")
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP ${response.code}: ${response.message}")
                    }

                    // A missing body is treated as empty text, which yields no servers rather than
                    // an error.
                    val body = response.body?.string().orEmpty()

                    // Directives found in the decoded body take priority over headers.
                    val extracted = extractBodyMetadata(normalizeSubscriptionContent(body))

                    // A routing header of "off" suppresses every source of routing profile,
                    // including profiles found in the body.
                    val routingDisabled = isRoutingHeaderOff(response)
                    val routingProfile = if (routingDisabled) {
                        null
                    } else {
                        // Priority order: routing link in the body, then a remote profile named in
                        // the body, then the autorouting header, then the routing header. The
                        // first non-null result wins, so a later source is never fetched or parsed
                        // once an earlier one yields a profile.
                        extracted.routingProfile
                            ?: extracted.autoroutingSourceURL?.let { fetchAutoroutingProfile(it) }
                            ?: parseAutoroutingHeader(response)
                            ?: parseRoutingHeader(response)
                    }

                    SubscriptionResult(
                        servers = parseServerConfigs(extracted.cleanContent, subscription.id),
                        metadata = SubscriptionHeaders(
                            announce = extracted.announce ?: response.header("announce")?.trim()?.ifEmpty { null },
                            announceUrl = extracted.announceURL ?: response.header("announce-url")?.trim()?.ifEmpty { null },
                            subscriptionUrl = response.header("dl")?.trim()?.ifEmpty { null },
                            infoUrl = extracted.webPageURL,
                            expiryDate = null,
                            lastUpdated = null
                        ),
                        routingProfile = routingProfile,
                        routingDisabled = routingDisabled,
                        muxDisabled = isHeaderDisabled(response, "mux"),
                        noisesDisabled = isHeaderDisabled(response, "noises")
                    )
                }
            }
        }

    /**
     * Decode base64url or base64 string.
     */
    private fun decodeBase64(encoded: String): String? {
        if (encoded.isEmpty()) return null

        return try {
            // A string that decodes but holds control characters other than newline, carriage
            // return or tab is treated as not Base64, so plain text is never mistaken for an
            // encoded body.
            val decoded = Base64.getDecoder().decode(encoded)
            val text = String(decoded, Charsets.UTF_8)
            if (!text.any { it.code < 32 && it != '\n' && it != '\r' && it != '\t' }) text else null
        } catch (_: Exception) {
            // Reached only when standard decoding throws, which happens with '-' or '_' or missing
            // padding; a decoded body with control characters returns null without this retry.
            try {
                // Try base64url
                val normalized = encoded
                    .replace("-", "+")
                    .replace("_", "/")
                // Pads to a multiple of four, since base64url usually drops the trailing '='.
                // Length 10 gives (4 - 2) % 4 = 2 padding chars; length 12 gives (4 - 0) % 4 = 0.
                val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
                val decoded = Base64.getDecoder().decode(padded)
                val text = String(decoded, Charsets.UTF_8)
                if (!text.any { it.code < 32 && it != '\n' && it != '\r' && it != '\t' }) text else null
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Decode a routing/autorouting payload that may be wrapped in:
     *   base64:<data>
     *   gzip:base64:<data>
     *   base64:gzip:<data>
     *   gzip:<data>   (raw gzip bytes)
     * Returns the inner content as a UTF-8 string.
     */
    private fun decodePayload(payload: String): String {
        val lower = payload.lowercase()
        val gzip: Boolean
        val base64: Boolean
        val body: String
        when {
            // The two combined prefixes must be checked before "base64:" and "gzip:", which are
            // prefixes of them; both orders mean Base64 text that wraps gzip bytes. 12 is the
            // length of either combined prefix, 7 of "base64:" and 5 of "gzip:".
            lower.startsWith("base64:gzip:") ->
                { gzip = true;  base64 = true;  body = payload.substring(12) }
            lower.startsWith("gzip:base64:") ->
                { gzip = true;  base64 = true;  body = payload.substring(12) }
            lower.startsWith("base64:") ->
                { gzip = false; base64 = true;  body = payload.substring(7) }
            lower.startsWith("gzip:") ->
                { gzip = true;  base64 = false; body = payload.substring(5) }
            else -> return payload  // no recognised encoding prefix — pass through unchanged
        }
        return try {
            // ISO-8859-1 maps each char 0-255 to one byte, so raw gzip bytes carried in a string
            // survive the round trip unchanged.
            val raw = if (base64) Base64.getDecoder().decode(body) else body.toByteArray(Charsets.ISO_8859_1)
            val bytes = if (gzip) GZIPInputStream(raw.inputStream()).use { it.readBytes() } else raw
            String(bytes, Charsets.UTF_8).trim()
        } catch (_: Exception) {
            // Returns the untouched payload, prefix included, rather than a partial decode.
            payload  // decoding failed — return original so caller can handle gracefully
        }
    }

    /**
     * Returns true if the routing header value signals "disabled" / "off".
     * Accepted forms: "off", or any URI ending with "://routing/off" or "://routing/off/".
     */
    private fun isRoutingOff(value: String): Boolean {
        val lower = value.lowercase()
        // Only whole-value "off" counts; a value that merely contains "off" elsewhere does not.
        return lower == "off" || lower.endsWith("://routing/off") || lower.endsWith("://routing/off/")
    }

    /**
     * Fetch routing profile from a dedicated routing payload URL.
     * Supports happ:// / incy:// prefixed URIs and base64-encoded profiles.
     * Returns null on any error.
     */
    private fun fetchAutoroutingProfile(url: String): RoutingProfile? {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "INCY/1.0 (Desktop)")
                .build()
            // The response is closed only on the empty-body path; it is not wrapped in use.
            val response = httpClient.newCall(request).execute()
            val raw = response.body?.string()?.trim()
            if (raw.isNullOrEmpty()) {
                response.close()
                return null
            }
            // Strip happ:// or incy:// scheme prefix if present
            val stripped = if (raw.lowercase().let { it.startsWith("incy://") || it.startsWith("happ://") }) {
                // Markers are tried in this order so the more specific "/routing/onadd/" and
                // "/routing/add/" match before the bare "://routing/" would swallow their path
                // segment.
                val pathMarkers = listOf("://routing/onadd/", "://routing/add/", "://onadd/", "://routing/")
                val found = pathMarkers.firstNotNullOfOrNull { marker ->
                    val idx = raw.lowercase().indexOf(marker)
                    if (idx >= 0) raw.substring(idx + marker.length).trim().takeIf { it.isNotEmpty() } else null
                }
                // A scheme-prefixed value with no known marker or an empty payload is parsed
                // whole.
                found ?: raw
            } else raw
            // JSON is tried first; Base64 is the fallback when the text is not a JSON profile.
            RoutingProfile.fromJson(stripped) ?: RoutingProfile.fromBase64(stripped)
        } catch (e: Exception) {
            AppLogger.warn("SubService", "Failed to fetch autorouting profile from $url: ${e.message}")
            null
        }
    }

    /**
     * Create configured HTTP client.
     */
    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Normalize subscription content: if it's a direct config link or valid JSON,
     * return as-is; otherwise, try to decode as Base64.
     */
    private fun normalizeSubscriptionContent(content: String): String {
        val trimmed = content.trim()

        val directPrefixes = listOf(
            "vless://",
            "vmess://",
            "trojan://",
            "ss://",
            "ssr://",
            "hysteria://",
            "tuic://"
        )

        // Direct config links and JSON are returned untrimmed, as received.
        if (directPrefixes.any { trimmed.startsWith(it, ignoreCase = true) }) {
            return content
        }

        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return content
        }

        // Base64 bodies are often wrapped across lines; line breaks and spaces are removed before
        // decoding.
        val sanitizedBase64 = trimmed
            .replace("\r", "")
            .replace("\n", "")
            .replace(" ", "")

        val decoded = decodeBase64(sanitizedBase64)
        if (decoded != null) {
            return decoded
        }

        // Second attempt keeps only characters from the standard and URL-safe Base64 alphabets. If
        // that also fails, the original content is returned unchanged.
        val filtered = trimmed.filter {
            it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' ||
                it == '+' || it == '/' || it == '=' || it == '-' || it == '_'
        }
        return filtered.takeIf { it.isNotEmpty() }?.let(::decodeBase64) ?: content
    }

    /**
     * Extract subscription directives from the decoded body.
     * Routing and autorouting links and known #-directives (#announce:, #profile-title:,
     * #support-url:, #profile-web-page-url:, #announce-url:, #profile-update-interval:)
     * are returned as metadata; every other line is kept in the clean content.
     */
    private fun extractBodyMetadata(content: String): BodyExtractResult {
        val serverLines           = mutableListOf<String>()
        var routingProfile        : RoutingProfile? = null
        var announce              : String? = null
        var autoroutingSourceURL  : String? = null
        var profileTitle          : String? = null
        var profileDescription    : String? = null
        var supportURL            : String? = null
        var webPageURL            : String? = null
        var announceURL           : String? = null
        var updateIntervalHours   : Long? = null

        for (line in content.lines()) {
            val trimmed = line.trim()
            // Normalize directive lines like "# profile-web-page-url: ..." before parsing.
            val normalizedLine = if (trimmed.startsWith("#")) {
                "#" + trimmed.removePrefix("#").trimStart()
            } else {
                trimmed
            }
            val lowerTrimmed = normalizedLine.lowercase()
            // The autorouting URL check uses the un-normalized line; the later branches use the
            // normalized one.
            val lower = trimmed.lowercase()
            // An autorouting link whose payload is an http(s) URL points to a remote profile.
            val autoroutingUrl = listOf("://autorouting/onadd/", "://autorouting/add/")
                .firstNotNullOfOrNull { marker ->
                    val idx = lower.indexOf(marker)
                    if (idx < 0) return@firstNotNullOfOrNull null
                    // Payload is sliced from the original-case line at the index found in the
                    // lowercased copy. This is valid because lowercasing here keeps the length.
                    val payload = trimmed.substring(idx + marker.length).trim().removeSuffix("/")
                    payload.takeIf { it.lowercase().let { p -> p.startsWith("http://") || p.startsWith("https://") } }
                }
            when {
                // A remote URL takes this branch; any other autorouting payload falls to the next
                // branch and is decoded as an inline Base64 profile.
                autoroutingUrl != null -> {
                    autoroutingSourceURL = autoroutingUrl
                }
                lowerTrimmed.contains("://autorouting/onadd/") || lowerTrimmed.contains("://autorouting/add/") -> {
                    for (marker in listOf("://autorouting/onadd/", "://autorouting/add/")) {
                        val idx = lowerTrimmed.indexOf(marker)
                        if (idx >= 0) {
                            val payload = normalizedLine.substring(idx + marker.length).removeSuffix("/")
                            // A later routing or autorouting line overwrites an earlier one, so
                            // the last valid-prefix line wins, even if it fails to decode to null.
                            routingProfile = RoutingProfile.fromBase64(payload)
                            break
                        }
                    }
                }
                lowerTrimmed.contains("://routing/onadd/") || lowerTrimmed.contains("://routing/add/") -> {
                    for (marker in listOf("://routing/onadd/", "://routing/add/")) {
                        val idx = lowerTrimmed.indexOf(marker)
                        if (idx >= 0) {
                            val payload = normalizedLine.substring(idx + marker.length).removeSuffix("/")
                            routingProfile = RoutingProfile.fromBase64(payload); break
                        }
                    }
                }
                lowerTrimmed.startsWith("#announce:") -> {
                    // Substring offsets equal the directive lengths, for example "#announce:" is
                    // 10 chars and "#profile-update-interval:" is 25.
                    announce = decodePayload(normalizedLine.substring(10).trim())
                }
                // First line is the profile title, remaining lines are the description.
                lowerTrimmed.startsWith("#profile-title:") -> {
                    val payload = decodePayload(normalizedLine.substring(15).trim())
                    val lines = payload.lines().map { it.trim() }.filter { it.isNotEmpty() }
                    profileTitle = lines.firstOrNull()
                    if (lines.size > 1) {
                        profileDescription = lines.drop(1).joinToString("\n")
                    }
                }
                lowerTrimmed.startsWith("#support-url:") -> {
                    supportURL = normalizedLine.substring(13).trim()
                }
                lowerTrimmed.startsWith("#profile-web-page-url:") -> {
                    webPageURL = normalizedLine.substring(22).trim()
                }
                lowerTrimmed.startsWith("#announce-url:") -> {
                    announceURL = normalizedLine.substring(14).trim()
                }
                lowerTrimmed.startsWith("#profile-update-interval:") -> {
                    // A non-numeric interval becomes null rather than failing the fetch.
                    updateIntervalHours = normalizedLine.substring(25).trim().toLongOrNull()
                }
                else -> serverLines.add(line)
            }
        }
        return BodyExtractResult(
            cleanContent          = serverLines.joinToString("\n"),
            routingProfile        = routingProfile,
            announce              = announce,
            autoroutingSourceURL  = autoroutingSourceURL,
            profileTitle          = profileTitle,
            profileDescription    = profileDescription,
            supportURL            = supportURL,
            webPageURL            = webPageURL,
            announceURL           = announceURL,
            updateIntervalHours   = updateIntervalHours,
        )
    }

    /**
     * Parse the "autorouting" response header.
     * An http(s) payload is fetched as a remote profile; otherwise the payload is decoded directly.
     */
    private fun parseAutoroutingHeader(response: Response): RoutingProfile? {
        // OkHttp header lookup is already case-insensitive, so the second lookup never finds
        // anything the first missed.
        val header = response.header("autorouting") ?: response.header("Autorouting") ?: return null
        val lower = header.lowercase()
        val sourceUrl = listOf("://autorouting/onadd/", "://autorouting/add/")
            .firstNotNullOfOrNull { marker ->
                val idx = lower.indexOf(marker)
                if (idx < 0) return@firstNotNullOfOrNull null
                val payload = header.substring(idx + marker.length).trim().removeSuffix("/")
                payload.takeIf { it.lowercase().let { p -> p.startsWith("http://") || p.startsWith("https://") } }
            }

        if (sourceUrl != null) {
            val profile = fetchAutoroutingProfile(sourceUrl)
            if (profile != null) {
                AppLogger.info("SubService", "autorouting header profile loaded from $sourceUrl")
                // A one-hour interval from the remote profile is stretched to one day.
                return profile.copy(
                    sourceUrl = sourceUrl,
                    updateInterval = if (profile.updateInterval == 3600L) 86400L else profile.updateInterval
                )
            }
        } else {
            // Only the first matching marker is used; its result is returned even when decoding
            // gives null.
            for (marker in listOf("://autorouting/onadd/", "://autorouting/add/")) {
                val idx = lower.indexOf(marker)
                if (idx >= 0) {
                    val payload = header.substring(idx + marker.length).trim().removeSuffix("/")
                    val profile = RoutingProfile.fromBase64(payload)
                    if (profile != null) {
                        AppLogger.info("SubService", "autorouting header base64 profile '${profile.name}'")
                    }
                    return profile
                }
            }
        }
        // Also reached when the remote fetch at a found URL fails; no inline fallback is tried
        // then.
        return null
    }

    /**
     * Parse the "routing" response header into a routing profile, unless it signals "off".
     */
    private fun parseRoutingHeader(response: Response): RoutingProfile? {
        val header = response.header("routing") ?: response.header("Routing") ?: return null
        val value = header.trim()
        if (isRoutingOff(value)) return null
        val lower = value.lowercase()
        for (marker in listOf("://routing/onadd/", "://routing/add/")) {
            val idx = lower.indexOf(marker)
            if (idx >= 0) {
                return RoutingProfile.fromBase64(value.substring(idx + marker.length).removeSuffix("/"))
            }
        }
        // A header with no link marker is treated as a bare Base64 profile.
        return RoutingProfile.fromBase64(value)
    }

    /**
     * Returns true if the "routing" response header signals "off".
     */
    private fun isRoutingHeaderOff(response: Response): Boolean {
        val header = response.header("routing") ?: response.header("Routing")
        return header?.trim()?.let { isRoutingOff(it) } ?: false
    }

    /**
     * Returns true if the named response header is "off", "0", "false"
     * or a URI ending with "://<name>/off".
     */
    private fun isHeaderDisabled(response: Response, name: String): Boolean {
        val header = response.header(name) ?: response.header(name.replaceFirstChar { it.uppercase() })
        val value = header?.trim()?.lowercase() ?: return false
        // Compares against the lowercased value, so "OFF" and "False" also disable.
        return value == "off" || value == "0" || value == "false" ||
            value.endsWith("://$name/off") || value.endsWith("://$name/off/")
    }

    /**
     * Parse server configs from subscription content.
     * The content may be a JSON config, a list of config lines, or one direct config.
     */
    private fun parseServerConfigs(content: String, source: String): List<VLESSConfig> {
        val configs = mutableListOf<VLESSConfig>()
        val parser = ConfigParser()

        val probe = content.trimStart()
        // JSON is tried first, but an empty JSON result falls through to line parsing.
        if (probe.startsWith("{") || probe.startsWith("[")) {
            val jsonConfigs = parser.parseJsonConfigs(content, source)
            if (jsonConfigs.isNotEmpty()) return jsonConfigs
        }

        // Whole-content parsing comes before the line split, so a single config is not cut apart
        // at its line breaks.
        val directConfig = when {
            parser.isSupported(content) -> parser.parseConfig(content, source)
            ConfigParser.isSingleConfig(content) -> parser.parseConfig(content, source)
            else -> null
        }
        if (directConfig != null) {
            return listOf(directConfig)
        }

        val lines = content.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }

        for (line in lines) {
            val config = parser.parseConfig(line, source)
            if (config != null) {
                configs.add(config)
            }
        }

        return configs
    }

    private data class BodyExtractResult(
        val cleanContent: String,
        val routingProfile: RoutingProfile?,
        val announce: String?,
        val autoroutingSourceURL: String?,
        val profileTitle: String?,
        val profileDescription: String?,
        val supportURL: String?,
        val webPageURL: String?,
        val announceURL: String?,
        val updateIntervalHours: Long?
    )

    data class SubscriptionResult(val servers: List<VLESSConfig>, val metadata: SubscriptionHeaders, val routingProfile: RoutingProfile?, val routingDisabled: Boolean, val muxDisabled: Boolean, val noisesDisabled: Boolean)

    companion object
}

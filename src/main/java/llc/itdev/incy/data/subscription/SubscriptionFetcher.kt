/*
 * Downloads a subscription, decodes its body, and turns it into server configs plus routing and
 * profile metadata. fetchSubscription moves the blocking work to the IO dispatcher, where
 * fetchFromHosts tries the primary URL and then each fallback host until one answers with a
 * success code. The body then goes through normalizeSubscriptionContent, extractBodyMetadata and
 * parseServerConfigs in that order, while a routing profile is chosen from response headers, body
 * links and remote profile URLs. One lazily built OkHttp client is shared by the subscription
 * fetch and any autorouting profile download, and failures come back as Result.failure carrying a
 * FetchError.
 */
package llc.itdev.incy.data.subscription

import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionHeaders
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.latency.ClientInfo
import llc.itdev.incy.latency.DeviceContext
import llc.itdev.incy.latency.EndpointUrls
import llc.itdev.incy.latency.HostReplacer
import llc.itdev.incy.service.AppLogger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches and parses VLESS subscription from remote URL.
 */
class SubscriptionFetcher {

    /**
     * Built on first use and then reused, so the timeouts and redirect rules from createHttpClient
     * apply to both subscription requests and remote autorouting profile requests.
     */
    private val httpClient: OkHttpClient by lazy { createHttpClient() }

    /**
     * Fetch and parse a subscription from a URL.
     */
    suspend fun fetchSubscription(subscription: Subscription, userAgent: String?): Result<SubscriptionResult> =
        withContext(Dispatchers.IO) {
            // The work below calls OkHttp's blocking execute(), so it runs on the IO dispatcher
            // and does not block the caller's thread.
            fetchFromHosts(subscription, userAgent)
        }

    /**
     * Returns success only when some host answers with a success code, the body is not empty, and
     * at least one server config parses. Anything thrown is caught and wrapped in a failed Result.
     */
    private fun fetchFromHosts(
        subscription: Subscription,
        userAgent: String?,
    ): Result<SubscriptionResult> {
        return try {
            // Each system property falls back to a fixed string when it is missing, so the
            // x-device headers are never sent empty from a null.
            val osVersion = System.getProperty("os.version") ?: "unknown"
            val osName = System.getProperty("os.name") ?: "Linux"
            val osArch = System.getProperty("os.arch") ?: "unknown"
            val deviceHwid = DeviceContext.hwid()

            val clientInfo = ClientInfo(
                hwid = deviceHwid,
                osName = osName,
                osVersion = osVersion,
                model = osArch,
                appVersion = "3.8.8",
            )
            // An empty user agent counts as missing, so both null and "" fall back to the one
            // built from clientInfo.
            val effectiveUserAgent = userAgent?.takeIf { it.isNotEmpty() } ?: clientInfo.userAgent()
            // The subscription's own hwid takes priority for the x-hwid header, while clientInfo
            // always uses the device hwid.
            val effectiveHwid = subscription.hwid ?: DeviceContext.hwid()

            // Build host candidates: primary first, then fallbacks
            val hosts = buildList {
                // The primary URL always comes first, so the list is never empty and at least one
                // request is always attempted.
                add(subscription.baseUrl)
                for (fallback in subscription.fallbackHosts) {
                    // Each fallback is the base URL with its host swapped. A null from
                    // HostReplacer drops that fallback without any error.
                    HostReplacer.replace(subscription.baseUrl, fallback)?.let { add(it) }
                }
            }

            // This placeholder is replaced by the first failed attempt. It only reaches the caller
            // if no attempt records an error.
            var lastError: FetchError = FetchError.create("no attempt")
            var response: okhttp3.Response? = null
            // Hosts are tried strictly in list order, and the loop stops at the first successful
            // response.
            for ((idx, host) in hosts.withIndex()) {
                try {
                    val req = okhttp3.Request.Builder()
                        .url(EndpointUrls.normalize(host))
                        .header("User-Agent", effectiveUserAgent)
                        .header("Accept", "*/*")
                        .header("Accept-Language", Locale.getDefault().toLanguageTag())
                        .header("x-app-version", clientInfo.appVersion)
                        .header("x-device-locale", Locale.getDefault().toString())
                        .header("x-client", "INCY")
                        .header("x-hwid", effectiveHwid)
                        .header("x-device-os", clientInfo.osName)
                        .header("x-ver-os", clientInfo.osVersion)
                        .header("x-device-model", clientInfo.model)
                        .build()
                    // A successful response stays open because its headers and body are read after
                    // the loop. Unsuccessful ones are closed at once.
                    val attempt = httpClient.newCall(req).execute()
                    AppLogger.debug("SubService", "Response: ${attempt.code} (host #$idx)")
                    if (attempt.isSuccessful) {
                        if (idx > 0) AppLogger.debug("SubService", "primary failed, fallback #$idx ok")
                        response = attempt
                        break
                    } else {
                        val statusCode = attempt.code
                        attempt.close()
                        lastError = FetchError.HttpFetchError(statusCode)
                        // A 404 or 410 ends the whole fetch, so the remaining fallbacks are not
                        // tried. Any other error status moves on to the next host.
                        if (statusCode == 404 || statusCode == 410) {
                            return Result.failure(lastError)
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.debug("SubService", "Fetch attempt #$idx failed: ${e.message}")
                    // Connection failures and timeouts are caught per host, so the loop continues.
                    // Only the most recent error is kept.
                    lastError = FetchError.create(e.message ?: "network error")
                }
            }

            // If every host fails, the last error is returned. For example, if the primary times
            // out and the fallback answers 503, the result is HttpFetchError(503).
            val resp = response ?: return Result.failure(lastError)

            // Builds a map with one value per header name, which SubscriptionHeaders.parse reads
            // for the subscription metadata.
            val xHeaders = resp.headers.names().associateWith { name -> resp.headers[name] ?: "" }
            val headers = SubscriptionHeaders.parse(xHeaders)
            // The body can only be read once, so it is captured here and every later step works on
            // this string.
            val rawContent = resp.body?.string() ?: ""

            // An empty body fails before any decoding, which keeps the base64 and parsing steps
            // from running on nothing.
            if (rawContent.isEmpty()) {
                return Result.failure(FetchError.emptyBody())
            }

            // Turns base64-wrapped bodies into plain text. Direct links and JSON pass through
            // unchanged.
            val content = normalizeSubscriptionContent(rawContent)
            // Splits the text into directive metadata and the remaining lines that may hold server
            // configs.
            val bodyInfo = extractBodyMetadata(content)

            // Log routing headers before parsing them
            val autoroutingHeader = resp.header("autorouting") ?: resp.header("Autorouting")
            val routingHeader = resp.header("routing") ?: resp.header("Routing")
            // Header values are cut to 120 characters for the log only. Parsing later uses the
            // full values.
            AppLogger.debug("SubService", "Headers — autorouting: ${autoroutingHeader?.take(120) ?: "absent"}, routing: ${routingHeader?.take(120) ?: "absent"}")
            bodyInfo.autoroutingSourceURL?.let {
                AppLogger.debug("SubService", "Body autorouting URL: $it")
            }

            // Routing resolution: autorouting header > body autorouting URL > routing header > body routing
            val routingProfile = parseAutoroutingHeader(resp)?.also {
                // Each ?: step is tried only when the step before yields null. A missing header, a
                // failed remote fetch or a bad base64 payload all fall through to the next source.
                AppLogger.info("SubService", "Routing from autorouting header: '${it.name}'")
            } ?: bodyInfo.autoroutingSourceURL?.let { autorouteUrl ->
                fetchAutoroutingProfile(autorouteUrl)?.also {
                    AppLogger.info("SubService", "body autorouting profile loaded from $autorouteUrl")
                }?.let {
                    // Uses the same rule as the autorouting header: 3600 seconds becomes 86400,
                    // and any other value such as 7200 is kept. The body URL is recorded as the
                    // profile's source.
                    it.copy(
                        sourceUrl = autorouteUrl,
                        updateInterval = it.updateInterval.let { interval ->
                            if (interval == 3600L) 86400L else interval
                        },
                    )
                }
            } ?: parseRoutingHeader(resp)?.also {
                AppLogger.info("SubService", "Routing from routing header: '${it.name}'")
            } ?: bodyInfo.routingProfile?.also {
                AppLogger.info("SubService", "Routing from body: '${it.name}'")
            }

            // A missing profile is not an error. The fetch still succeeds, and routing may then be
            // reported as disabled below.
            if (routingProfile == null) {
                AppLogger.debug("SubService", "No routing profile found in response")
            }

            // Merge body metadata into headers
            val mergedHeaders = headers.let { h ->
                var m = h
                // Header values always win. Body directives only fill fields the headers left
                // null.
                if (m.announce == null && bodyInfo.announce != null) m = m.copy(announce = bodyInfo.announce)
                // The body description is used only if the header has none, and only when the body
                // title is being applied.
                if (m.profileName == null && bodyInfo.profileTitle != null) m = m.copy(profileName = bodyInfo.profileTitle, profileDescription = m.profileDescription ?: bodyInfo.profileDescription)
                if (m.supportURL == null && bodyInfo.supportURL != null) m = m.copy(supportURL = bodyInfo.supportURL)
                if (m.webPageURL == null && bodyInfo.webPageURL != null) m = m.copy(webPageURL = bodyInfo.webPageURL)
                if (m.announceURL == null && bodyInfo.announceURL != null) m = m.copy(announceURL = bodyInfo.announceURL)
                // The body gives the interval in hours but the headers field holds milliseconds.
                // For example, 12 becomes 12 × 3600 × 1000 = 43,200,000.
                if (m.updateInterval == null && bodyInfo.updateIntervalHours != null) m = m.copy(updateInterval = bodyInfo.updateIntervalHours * 3600L * 1000L)
                m
            }

            // Parsing uses the content with directive and routing lines already removed.
            val servers = parseServerConfigs(bodyInfo.cleanContent, subscription.id)
            if (servers.isEmpty()) {
                // A response with no parseable server fails, even if a routing profile or metadata
                // was found.
                return Result.failure(FetchError.noValidSubscription())
            }

            // Routing is reported as disabled only when no profile was found and the routing
            // header says off. A profile from the autorouting header or the body overrides a
            // routing "off".
            val routingDisabled = routingProfile == null && isRoutingHeaderOff(resp)
            Result.success(SubscriptionResult(
                servers = servers,
                headers = mergedHeaders,
                routingProfile = routingProfile,
                disableRouting = routingDisabled,
                disableMux = isHeaderDisabled(resp, "mux"),
                disableNoises = isHeaderDisabled(resp, "noises")
            ))
        } catch (e: FetchError) {
            // FetchError is caught before the general Exception handler, so its specific type
            // reaches the caller unchanged.
            AppLogger.error("SubService", "Subscription error: ${e.message}")
            Result.failure(e)
        } catch (e: Exception) {
            // Any other exception is logged with its cause and converted to a FetchError, so
            // callers only ever see FetchError failures.
            AppLogger.errorWithCause("SubService", "Network error: ${e.message}", e)
            Result.failure(FetchError.create(e.message ?: "Unknown error"))
        }
    }

    /**
     * Decode base64url or base64 string.
     */
    private fun decodeBase64(encoded: String): String? {
        // An empty string returns null right away instead of decoding to empty text.
        if (encoded.isEmpty()) return null

        return try {
            // The standard alphabet is tried first. Input containing '-' or '_' throws here and
            // falls to the base64url branch.
            val decoded = Base64.getDecoder().decode(encoded)
            val text = String(decoded, Charsets.UTF_8)
            // Decoded text containing a control character other than newline, carriage return or
            // tab is rejected. This keeps plain text that happens to decode as base64 from being
            // accepted.
            if (!text.any { it.code < 32 && it != '\n' && it != '\r' && it != '\t' }) text else null
        } catch (_: Exception) {
            try {
                // Try base64url
                val normalized = encoded
                    .replace("-", "+")
                    .replace("_", "/")
                // Pads the length up to a multiple of four. For example, length 10 gives (4 − 2) %
                // 4 = 2 '=' characters, and length 8 gives none.
                val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
                val decoded = Base64.getDecoder().decode(padded)
                val text = String(decoded, Charsets.UTF_8)
                // The same control-character test as the first attempt applies to the base64url
                // result.
                if (!text.any { it.code < 32 && it != '\n' && it != '\r' && it != '\t' }) text else null
            } catch (_: Exception) {
                // Returning null tells the caller that neither alphabet produced text.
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
        // The lowercase copy is used only to match prefixes. The body is cut from the original
        // string, so base64 keeps its case.
        val lower = payload.lowercase()
        val gzip: Boolean
        val base64: Boolean
        val body: String
        when {
            // Both prefix orders mean the same thing: base64 decoding always happens first, then
            // gunzip.
            lower.startsWith("base64:gzip:") ->
                { gzip = true;  base64 = true;  body = payload.substring(12) }
            lower.startsWith("gzip:base64:") ->
                { gzip = true;  base64 = true;  body = payload.substring(12) }
            // The prefix length (7 for "base64:", 12 for the two-stage prefixes, 5 for "gzip:") is
            // exactly what is cut off.
            lower.startsWith("base64:") ->
                { gzip = false; base64 = true;  body = payload.substring(7) }
            lower.startsWith("gzip:") ->
                { gzip = true;  base64 = false; body = payload.substring(5) }
            else -> return payload  // no recognised encoding prefix — pass through unchanged
        }
        return try {
            // Without base64, each character is taken as one byte through ISO-8859-1, so
            // characters 0–255 map back to the raw gzip bytes.
            val raw = if (base64) Base64.getDecoder().decode(body) else body.toByteArray(Charsets.ISO_8859_1)
            val bytes = if (gzip) GZIPInputStream(raw.inputStream()).use { it.readBytes() } else raw
            // The decoded result is trimmed, so a trailing newline inside the payload does not
            // reach the stored value.
            String(bytes, Charsets.UTF_8).trim()
        } catch (_: Exception) {
            // On failure the whole input, prefix included, is returned, so the directive still
            // gets a value instead of an exception.
            payload  // decoding failed — return original so caller can handle gracefully
        }
    }

    /**
     * Returns true if the routing header value signals "disabled" / "off".
     * Accepted forms: "off", or any URI ending with "://routing/off" or "://routing/off/".
     */
    private fun isRoutingOff(value: String): Boolean {
        val lower = value.lowercase()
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
            // The response status is not checked here. Whatever body comes back is handed to the
            // parsers below.
            val response = httpClient.newCall(request).execute()
            val raw = response.body?.string()?.trim()
            // An empty or missing body yields null, and the caller moves on to the next routing
            // source.
            if (raw.isNullOrEmpty()) {
                response.close()
                return null
            }
            // Strip happ:// or incy:// scheme prefix if present
            val stripped = if (raw.lowercase().let { it.startsWith("incy://") || it.startsWith("happ://") }) {
                // Markers are checked from most to least specific, because "://routing/" also
                // matches inside the onadd and add forms and would leave "onadd/…" in the payload.
                val pathMarkers = listOf("://routing/onadd/", "://routing/add/", "://onadd/", "://routing/")
                val found = pathMarkers.firstNotNullOfOrNull { marker ->
                    val idx = raw.lowercase().indexOf(marker)
                    // A marker followed by nothing is skipped so that the next marker can be
                    // tried.
                    if (idx >= 0) raw.substring(idx + marker.length).trim().takeIf { it.isNotEmpty() } else null
                }
                // A scheme-prefixed string with no known marker is kept whole and given to the
                // parsers as it is.
                found ?: raw
            } else raw
            // The content is parsed as JSON first, and base64 is tried only if that yields null.
            RoutingProfile.fromJson(stripped) ?: RoutingProfile.fromBase64(stripped)
        } catch (e: Exception) {
            // Any failure, from the network or from parsing, is logged and turned into null, so a
            // bad profile URL never fails the subscription fetch.
            AppLogger.warn("SubService", "Failed to fetch autorouting profile from $url: ${e.message}")
            null
        }
    }

    /**
     * Create configured HTTP client.
     */
    private fun createHttpClient(): OkHttpClient {
        // Each connect, read and write phase gets 15 seconds, and the whole call including
        // redirects is capped at 30. Redirects are followed, including ones that switch between
        // http and https.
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

        // Returns the untrimmed original, so surrounding whitespace is left for the line parser to
        // handle.
        if (directPrefixes.any { trimmed.startsWith(it, ignoreCase = true) }) {
            return content
        }

        // Content starting like JSON is never treated as base64.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return content
        }

        // Line breaks and spaces are removed so that base64 wrapped across several lines decodes
        // as one string.
        val sanitizedBase64 = trimmed
            .replace("\r", "")
            .replace("\n", "")
            .replace(" ", "")

        val decoded = decodeBase64(sanitizedBase64)
        if (decoded != null) {
            return decoded
        }

        // As a second attempt, only base64 and base64url characters are kept. This strips stray
        // characters such as quotes or tabs.
        val filtered = trimmed.filter {
            it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' ||
                it == '+' || it == '/' || it == '=' || it == '-' || it == '_'
        }
        // If neither attempt decodes, the original content is returned and parsed as plain lines.
        return filtered.takeIf { it.isNotEmpty() }?.let(::decodeBase64) ?: content
    }

    /**
     * Extract subscription directives from the decoded body.
     * Routing and autorouting links and known #-directives (#announce:, #profile-title:,
     * #support-url:, #profile-web-page-url:, #announce-url:, #profile-update-interval:)
     * are returned as metadata; every other line is kept in the clean content.
     */
    private fun extractBodyMetadata(content: String): BodyExtractResult {
        // Each directive keeps the last value seen, because later lines overwrite earlier ones.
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
            // Every line is trimmed before matching, so indented directives and links are still
            // recognised.
            val trimmed = line.trim()
            // Normalize directive lines like "# profile-web-page-url: ..." before parsing.
            val normalizedLine = if (trimmed.startsWith("#")) {
                "#" + trimmed.removePrefix("#").trimStart()
            } else {
                // Only lines starting with '#' are normalized. For example, "# support-url: x"
                // becomes "#support-url: x".
                trimmed
            }
            // Indexes found in lowerTrimmed are applied to normalizedLine, and indexes from lower
            // are applied to trimmed. Normalizing can shift positions, so each pair must stay
            // matched.
            val lowerTrimmed = normalizedLine.lowercase()
            val lower = trimmed.lowercase()
            // An autorouting link whose payload is an http(s) URL points to a remote profile.
            val autoroutingUrl = listOf("://autorouting/onadd/", "://autorouting/add/")
                .firstNotNullOfOrNull { marker ->
                    val idx = lower.indexOf(marker)
                    // A line without this marker yields null, so the next marker is tried.
                    if (idx < 0) return@firstNotNullOfOrNull null
                    val payload = trimmed.substring(idx + marker.length).trim().removeSuffix("/")
                    // Only http or https payloads count as a remote profile URL. Anything else
                    // falls to the base64 branch below.
                    payload.takeIf { it.lowercase().let { p -> p.startsWith("http://") || p.startsWith("https://") } }
                }
            when {
                // The URL is only recorded here. fetchFromHosts downloads it later, and only if
                // the autorouting header yields no profile.
                autoroutingUrl != null -> {
                    autoroutingSourceURL = autoroutingUrl
                }
                // Autorouting and routing links write to the same field, so the last such line in
                // the body wins.
                lowerTrimmed.contains("://autorouting/onadd/") || lowerTrimmed.contains("://autorouting/add/") -> {
                    for (marker in listOf("://autorouting/onadd/", "://autorouting/add/")) {
                        val idx = lowerTrimmed.indexOf(marker)
                        if (idx >= 0) {
                            val payload = normalizedLine.substring(idx + marker.length).removeSuffix("/")
                            // A payload that fails to decode sets the field to null and wipes out
                            // any profile from an earlier line.
                            routingProfile = RoutingProfile.fromBase64(payload)
                            break
                        }
                    }
                }
                // The routing link forms are handled the same way as the autorouting ones: the
                // first matching marker is decoded as base64.
                lowerTrimmed.contains("://routing/onadd/") || lowerTrimmed.contains("://routing/add/") -> {
                    for (marker in listOf("://routing/onadd/", "://routing/add/")) {
                        val idx = lowerTrimmed.indexOf(marker)
                        if (idx >= 0) {
                            val payload = normalizedLine.substring(idx + marker.length).removeSuffix("/")
                            routingProfile = RoutingProfile.fromBase64(payload); break
                        }
                    }
                }
                // The prefix "#announce:" is 10 characters long. Its value may be wrapped in
                // base64 or gzip, which decodePayload unwraps.
                lowerTrimmed.startsWith("#announce:") -> {
                    announce = decodePayload(normalizedLine.substring(10).trim())
                }
                // First line is the profile title, remaining lines are the description.
                lowerTrimmed.startsWith("#profile-title:") -> {
                    // For example, a payload of "Home\n\nFamily plan" gives the title "Home" and
                    // the description "Family plan".
                    val payload = decodePayload(normalizedLine.substring(15).trim())
                    val lines = payload.lines().map { it.trim() }.filter { it.isNotEmpty() }
                    profileTitle = lines.firstOrNull()
                    // A single-line title leaves the description as it was, which is null unless
                    // an earlier title line set it.
                    if (lines.size > 1) {
                        profileDescription = lines.drop(1).joinToString("\n")
                    }
                }
                lowerTrimmed.startsWith("#support-url:") -> {
                    // The substring offsets here and below equal the length of each directive
                    // prefix.
                    supportURL = normalizedLine.substring(13).trim()
                }
                lowerTrimmed.startsWith("#profile-web-page-url:") -> {
                    webPageURL = normalizedLine.substring(22).trim()
                }
                lowerTrimmed.startsWith("#announce-url:") -> {
                    announceURL = normalizedLine.substring(14).trim()
                }
                lowerTrimmed.startsWith("#profile-update-interval:") -> {
                    // A value that is not a number gives null and overwrites any earlier valid
                    // interval.
                    updateIntervalHours = normalizedLine.substring(25).trim().toLongOrNull()
                }
                else -> serverLines.add(line)
            }
        }
        // Lines kept for server parsing are rejoined with "\n". Unknown '#' lines are left in and
        // dropped later by parseServerConfigs.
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
        // A missing header returns null, and routing resolution moves on to the body autorouting
        // URL.
        val header = response.header("autorouting") ?: response.header("Autorouting") ?: return null
        val lower = header.lowercase()
        // Same URL detection as in extractBodyMetadata: only an http(s) payload after the marker
        // counts as a remote source.
        val sourceUrl = listOf("://autorouting/onadd/", "://autorouting/add/")
            .firstNotNullOfOrNull { marker ->
                val idx = lower.indexOf(marker)
                if (idx < 0) return@firstNotNullOfOrNull null
                val payload = header.substring(idx + marker.length).trim().removeSuffix("/")
                payload.takeIf { it.lowercase().let { p -> p.startsWith("http://") || p.startsWith("https://") } }
            }

        // If the remote fetch fails, this falls through to the final null. The payload is not
        // retried as base64.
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
            // A payload that is not a URL is decoded from base64 at the first marker found.
            for (marker in listOf("://autorouting/onadd/", "://autorouting/add/")) {
                val idx = lower.indexOf(marker)
                if (idx >= 0) {
                    val payload = header.substring(idx + marker.length).trim().removeSuffix("/")
                    val profile = RoutingProfile.fromBase64(payload)
                    if (profile != null) {
                        AppLogger.info("SubService", "autorouting header base64 profile '${profile.name}'")
                    }
                    // The result is returned even when null, so a bad payload under one marker
                    // never gets tried under another.
                    return profile
                }
            }
        }
        // A header without either marker returns null. Unlike the routing header, it is never
        // decoded as bare base64.
        return null
    }

    /**
     * Parse the "routing" response header into a routing profile, unless it signals "off".
     */
    private fun parseRoutingHeader(response: Response): RoutingProfile? {
        val header = response.header("routing") ?: response.header("Routing") ?: return null
        val value = header.trim()
        // An "off" value returns null, which isRoutingHeaderOff later turns into disableRouting.
        if (isRoutingOff(value)) return null
        val lower = value.lowercase()
        for (marker in listOf("://routing/onadd/", "://routing/add/")) {
            val idx = lower.indexOf(marker)
            if (idx >= 0) {
                // The first matching marker decides the payload, and a trailing slash is removed
                // before decoding.
                return RoutingProfile.fromBase64(value.substring(idx + marker.length).removeSuffix("/"))
            }
        }
        // A value with no marker is decoded as a bare base64 profile.
        return RoutingProfile.fromBase64(value)
    }

    /**
     * Returns true if the "routing" response header signals "off".
     */
    private fun isRoutingHeaderOff(response: Response): Boolean {
        val header = response.header("routing") ?: response.header("Routing")
        // A missing header counts as not off.
        return header?.trim()?.let { isRoutingOff(it) } ?: false
    }

    /**
     * Returns true if the named response header is "off", "0", "false"
     * or a URI ending with "://<name>/off".
     */
    private fun isHeaderDisabled(response: Response, name: String): Boolean {
        // If the lowercase name is not found, the name with its first letter capitalised is tried.
        // For example, "mux" falls back to "Mux".
        val header = response.header(name) ?: response.header(name.replaceFirstChar { it.uppercase() })
        val value = header?.trim()?.lowercase() ?: return false
        return value == "off" || value == "0" || value == "false" ||
            value.endsWith("://$name/off") || value.endsWith("://$name/off/")
    }

    /**
     * Parse server configs from subscription content.
     * The content may be a JSON config, a list of config lines, or one direct config.
     */
    private fun parseServerConfigs(content: String, source: String): List<VLESSConfig> {
        val configs = mutableListOf<VLESSConfig>()
        // A new parser is created for each call, so no parser state carries over between
        // subscriptions.
        val parser = ConfigParser()

        val probe = content.trimStart()
        // A JSON result with no configs is not final. The content is then tried as a single config
        // and as lines.
        if (probe.startsWith("{") || probe.startsWith("[")) {
            val jsonConfigs = parser.parseJsonConfigs(content, source)
            if (jsonConfigs.isNotEmpty()) return jsonConfigs
        }

        // When either check accepts the whole content, it is parsed as one config. A null parse
        // falls through to parsing line by line.
        val directConfig = when {
            parser.isSupported(content) -> parser.parseConfig(content, source)
            ConfigParser.isSingleConfig(content) -> parser.parseConfig(content, source)
            else -> null
        }
        if (directConfig != null) {
            return listOf(directConfig)
        }

        // Blank lines and '#' comment lines are dropped before parsing.
        val lines = content.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }

        for (line in lines) {
            val config = parser.parseConfig(line, source)
            // Lines that fail to parse are skipped without any error.
            if (config != null) {
                configs.add(config)
            }
        }

        // This may be empty, and fetchFromHosts reports that as noValidSubscription.
        return configs
    }

    /**
     * Holds everything extracted from the body. Each null field means the directive was absent or
     * could not be parsed.
     */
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

    /**
     * The three disable flags come from response headers. disableRouting is true only when no
     * routing profile was chosen.
     */
    data class SubscriptionResult(val servers: List<VLESSConfig>, val headers: SubscriptionHeaders, val routingProfile: RoutingProfile?, val disableRouting: Boolean, val disableMux: Boolean, val disableNoises: Boolean)

    companion object
}

package llc.itdev.incy.service

import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.serialization.json.Json

import llc.itdev.incy.data.security.crypto.CipherUtil
import llc.itdev.incy.data.premium.RoutingProfileRepository
import llc.itdev.incy.data.premium.ServerRepository
import llc.itdev.incy.data.premium.SubscriptionRepository
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.latency.HostReplacer
import llc.itdev.incy.ui.state.AppLog

/**
 * Keeps no per-link state, and the scope is not cancelled anywhere in this class, so work launched
 * by one call outlives that call.
 */
class DeepLinkHandler(
    private val configParser: ConfigParser,
    private val serverRepo: ServerRepository,
    private val subscriptionRepo: SubscriptionRepository,
    private val routingRepo: RoutingProfileRepository,
    private val backupCodec: BackupCodec,
) {
    /**
     * SupervisorJob keeps one failed import from cancelling the scope and the other imports still
     * running; bodies start on Main, so the blocking fetch in fetchRouting is moved to
     * Dispatchers.IO explicitly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * ignoreUnknownKeys lets routing-profile JSON carry fields RoutingProfile does not declare
     * instead of failing decodeFromString.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Each outcome is kept until the collector takes it, even one equal to the last.
    private val _state = Channel<ServiceEvent>(Channel.UNLIMITED)
    /**
     * receiveAsFlow reads the one channel, so with several collectors each event reaches just one
     * of them.
     */
    val state: Flow<ServiceEvent> = _state.receiveAsFlow()

    // Matched case-sensitively; amneziawg:// and awg:// are checked ignoring case
    private val configPrefixes = listOf("vless://", "vmess://", "trojan://", "ss://", "hy2://", "hysteria2://", "socks://", "socks5://", "wireguard://", "wg://")

    fun handleLink(data: String): Boolean {
        val uri = data.trim()
        when {
            uri.startsWith("incy://") -> {}
            configPrefixes.any { uri.startsWith(it) } ||
                uri.startsWith("amneziawg://", ignoreCase = true) ||
                uri.startsWith("awg://", ignoreCase = true) -> {
                // The whole trimmed string is passed on, so several config lines in one string are
                // imported together by importVlessConfigs.
                fetchConfig(uri)
                return true
            }
            else -> return false
        }

        if (uri.startsWith("incy://crypt1/", ignoreCase = true)) {
            val (plain, storeUrl) = try { CipherUtil.decrypt(uri) } catch (_: Exception) {
                _state.trySend(ServiceEvent.Error("Invalid encrypted link"))
                return true
            }
            // An http(s) payload becomes a subscription whose URL is replaced by storeUrl
            // afterwards; anything else is treated as config text.
            if (plain.lowercase().startsWith("http://") || plain.lowercase().startsWith("https://")) {
                scope.launch { importSubscription(plain, storeUrl) }
            } else {
                fetchConfig(plain)
            }
            return true
        }

        return try {
            val parsed = URI(uri)

            val host = parsed.host?.lowercase() ?: return false
            // rawPath keeps percent-escapes, so the onadd and routing branches decode them
            // themselves.
            val path = parsed.rawPath?.trimStart('/') ?: ""

            // Everything after the given prefix, falling back to the URI path
            fun extractPayload(scheme: String): String {
                val idx = uri.indexOf(scheme, ignoreCase = true)
                return if (idx >= 0) uri.substring(idx + scheme.length) else path
            }

            when (host) {
                "toggle" -> {
                    // The state is read once here; connect and disconnect check it again, so a
                    // change in between turns the call into a no-op.
                    if (VpnController.connectionState.value.isActive) disconnect()
                    else connect()
                    true
                }
                "open", "connect" -> {
                    connect()
                    true
                }
                "close", "disconnect" -> {
                    disconnect()
                    true
                }
                "onadd" -> {
                    // The whole path is taken as the routing URL; URLDecoder also turns + into a
                    // space, and a blank result still returns true with no event.
                    val payload = URLDecoder.decode(path, "UTF-8")
                    if (payload.isNotBlank()) fetchRouting(payload, applyNow = true, autoRouting = true)
                    true
                }
                "add" -> {
                    val payload = extractPayload("incy://add/")
                    if (payload.isBlank()) {
                        _state.trySend(ServiceEvent.Error("No URL to add"))
                    } else {
                        // Host replacement runs before the scheme test, so the test sees the
                        // replaced text.
                        val urlOrConfig = HostReplacer.replaceHosts(payload)
                        if (urlOrConfig.startsWith("http://") || urlOrConfig.startsWith("https://")) {
                            scope.launch { addSubscription(urlOrConfig) }
                        } else {
                            fetchConfig(urlOrConfig)
                        }
                    }
                    true
                }
                "import" -> {
                    val payload = extractPayload("incy://import/")
                    if (payload.isBlank()) {
                        _state.trySend(ServiceEvent.Error("No data to import"))
                    } else {
                        // decodePayload accepts a plain link or either Base64 alphabet and returns
                        // null when none fits.
                        val decoded = LinkDecoder.decodePayload(payload)
                        if (decoded == null) {
                            _state.trySend(ServiceEvent.Error("Failed to decode import data"))
                        } else if (decoded.startsWith("http://") || decoded.startsWith("https://")) {
                            scope.launch { addSubscriptionFallback(decoded) }
                        } else {
                            fetchConfig(decoded)
                        }
                    }
                    true
                }
                "backup" -> {
                    // The codec gets the full original link rather than the path, and a null
                    // decode is the only check before restore.
                    val parsed = backupCodec.decode(uri)
                    if (parsed == null) {
                        _state.trySend(ServiceEvent.Error("Invalid backup link"))
                    } else {
                        scope.launch { receiveBackup(parsed) }
                    }
                    true
                }
                "noises" -> handleFeatureToggle(path, TransportTweak.NOISES)
                "mux" -> handleFeatureToggle(path, TransportTweak.MUX)
                "routing" -> {
                    // Only this non-applying form recognizes routing/off; autorouting/off skips
                    // that check, splits into one part and reports an invalid routing URL.
                    handleRouting(path, applyNow = false)
                    true
                }
                "autorouting" -> {
                    handleRouting(path, applyNow = true)
                    true
                }
                else -> {
                    _state.trySend(ServiceEvent.Error("Unknown link: $host"))
                    false
                }
            }
        } catch (e: Exception) {
            // URI syntax errors and any exception thrown synchronously by the branches above end
            // here as an Error event plus false.
            _state.trySend(ServiceEvent.Error("Invalid URL: ${e.message}"))
            false
        }
    }

    private fun connect() {
        // The guard makes a repeated connect send no second call and no event.
        if (VpnController.connectionState.value.isActive) return
        VpnController.connect()
        _state.trySend(ServiceEvent.VpnAction("Connecting..."))
    }

    private fun disconnect() {
        if (!VpnController.connectionState.value.isActive) return
        VpnController.disconnect()
        _state.trySend(ServiceEvent.VpnAction("Disconnecting..."))
    }

    private fun handleFeatureToggle(path: String, transport: TransportTweak): Boolean {
        // Only the first segment counts, case-insensitively: noises/OFF/x disables, while noises
        // or noises/on returns false.
        val action = path.split("/", limit = 2).getOrNull(0)?.lowercase()
        if (action != "off") return false
        _state.trySend(ServiceEvent.TransportDisabled(transport))
        return true
    }

    private fun handleRouting(path: String, applyNow: Boolean) {
        // incy://routing/off
        if (!applyNow) {
            val routingAction = path.split("/", limit = 2).getOrNull(0)?.lowercase()
            if (routingAction == "off") {
                _state.trySend(ServiceEvent.RoutingDisabled("Routing disabled"))
                return
            }
        }

        val parts = path.split("/", limit = 2)
        if (parts.size < 2) {
            _state.trySend(ServiceEvent.Error("Invalid routing URL"))
            return
        }

        val action = parts[0].lowercase()
        // Only the action onadd applies the profile at once; any other action, such as add, just
        // saves it.
        val autoRouting = action == "onadd"
        val payload = parts[1]

        // A malformed percent-escape makes URLDecoder throw, and then the raw payload is used for
        // the URL test.
        val decodedContent = try {
            URLDecoder.decode(payload, "UTF-8")
        } catch (_: Exception) {
            payload
        }

        val isUrl = decodedContent.lowercase().startsWith("http://") || decodedContent.lowercase().startsWith("https://")

        if (isUrl) {
            // The flags are passed crosswise: the action's onadd choice becomes applyNow for
            // saving, and the routing-versus-autorouting host choice becomes autoRouting, which
            // controls source stamping.
            fetchRouting(decodedContent, applyNow = autoRouting, autoRouting = applyNow)
        } else {
            // The undecoded payload is parsed here, through parseRoutingProfile's own link and
            // Base64 handling.
            val profile = parseRoutingProfile(payload)
            if (profile == null) {
                _state.trySend(ServiceEvent.Error("Failed to decode routing profile"))
                return
            }
            scope.launch {
                try {
                    // The profile is saved before geo files are fetched, so a failed download only
                    // logs a warning and the import is still reported.
                    routingRepo.saveProfile(profile, applyNow = autoRouting)

                    if (profile.geoipUrl.isNotBlank() || profile.geositeUrl.isNotBlank()) {
                        try {
                            routingRepo.downloadGeoFiles(profile).getOrThrow()
                        } catch (e: Exception) {
                            AppLogger.warn("DeepLink", "Failed to download geo data: ${e.message}")
                        }
                    }

                    val msg = "Routing profile '${profile.name}' imported" + if (autoRouting) " and applied" else ""
                    _state.trySend(ServiceEvent.RoutingImported(msg, profile))
                } catch (e: Exception) {
                    _state.trySend(ServiceEvent.Error("Failed to import routing profile: ${e.message}"))
                }
            }
        }
    }

    private fun fetchRouting(url: String, applyNow: Boolean, autoRouting: Boolean) {
        // GitHub blob links are rewritten to raw file URLs so the fetch gets file content instead
        // of a web page.
        val rawUrl = toRawGithubUrl(url.trim())
        AppLogger.info("DeepLink", "Fetching routing profile from URL: $rawUrl (autorouting=$autoRouting)")

        scope.launch {
            try {
                val fetched = withContext(Dispatchers.IO) {
                    fetchRoutingProfile(rawUrl)
                }

                if (fetched == null) {
                    _state.trySend(ServiceEvent.Error("Failed to fetch routing profile"))
                    return@launch
                }

                // Only in autoRouting mode is the profile stamped with the fetched URL and the
                // current time; otherwise its own fields are kept.
                val finalProfile = if (autoRouting) {
                    fetched.copy(sourceUrl = rawUrl, updatedAt = System.currentTimeMillis())
                } else fetched

                routingRepo.saveProfile(finalProfile, applyNow = applyNow)

                // Unlike handleRouting, success is reported before the geo download, so a later
                // download failure shows only in the log.
                val msg = "Routing profile '${finalProfile.name}' imported" + if (applyNow) " and applied" else ""
                _state.trySend(ServiceEvent.RoutingImported(msg, finalProfile))

                if (finalProfile.geoipUrl.isNotBlank() || finalProfile.geositeUrl.isNotBlank()) {
                    try {
                        routingRepo.downloadGeoFiles(finalProfile).getOrThrow()
                    } catch (e: Exception) {
                        AppLogger.warn("DeepLink", "Failed to download geo data: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                _state.trySend(ServiceEvent.Error("Error: ${e.message}"))
            }
        }
    }

    private fun fetchConfig(data: String) {
        scope.launch { importVlessConfigs(data) }
    }

    private fun parseRoutingProfile(data: String): RoutingProfile? {
        // A null decode aborts; if the decoded text is not RoutingProfile JSON, fromRaw gets the
        // original undecoded data.
        val decoded = LinkDecoder.decodePayload(data) ?: return null

        return try {
            json.decodeFromString<RoutingProfile>(decoded)
        } catch (_: Exception) {
            RoutingProfile.fromRaw(data)
        }
    }

    // Trimmed text after the first known routing marker that has a non-empty remainder
    private fun extractRoutingPayload(link: String): String? {
        val markers = listOf(
            "://autorouting/onadd/",
            "://autorouting/add/",
            "://routing/onadd/",
            "://routing/add/",
            "://onadd/",
            "://routing/"
        )
        for (marker in markers) {
            val idx = link.lowercase().indexOf(marker.lowercase())
            if (idx >= 0) {
                val rest = link.substring(idx + marker.length).trim()
                if (rest.isNotEmpty()) return rest
            }
        }
        return null
    }

    private suspend fun fetchRoutingProfile(url: String): RoutingProfile? {
        // Blocking read of the whole body as UTF-8; I/O errors propagate to fetchRouting's catch,
        // which reports them.
        val content = URL(url).readText().trim()
        AppLog.logger.log("DeepLink", "Fetched content length: ${content.length}")

        if (content.lowercase().startsWith("incy://")) {
            AppLog.logger.log("DeepLink", "Content is a nested deep link, extracting routing data")
            val inner = extractRoutingPayload(content) ?: return null
            // parseLink is tried first and parseRaw only when it returns null.
            return RoutingProfile.parseLink(inner) ?: RoutingProfile.parseRaw(inner)
        }

        return RoutingProfile.parseLink(content) ?: RoutingProfile.parseRaw(content)
    }

    private suspend fun addSubscription(link: String) {
        try {
            // getOrThrow turns a failed Result into an exception, so both kinds of failure share
            // the catch below.
            subscriptionRepo.addSubscription(link).getOrThrow()
            _state.trySend(ServiceEvent.Success("Subscription added"))
        } catch (e: Exception) {
            _state.trySend(ServiceEvent.Error("Failed to add subscription: ${e.message}"))
        }
    }

    private suspend fun receiveBackup(link: String) {
        backupCodec.restore(link)
        // Sent only after restore returns.
        _state.trySend(ServiceEvent.BackupReceived("Backup received"))
    }

    private suspend fun importSubscription(link: String, storeUrl: String?) {
        try {
            // Unlike addSubscription, this passes true as the second argument and, as Add content
            // does, keeps the payload's second URL as the one to store.
            val subscription = subscriptionRepo.addSubscription(link, true).getOrThrow()
            // The new subscription's id lets its URL be replaced when the decrypted link carried a
            // store URL; null leaves the URL as added.
            storeUrl?.let { subscriptionRepo.updateUrl(subscription.id, it) }
            _state.trySend(ServiceEvent.Success("Subscription added"))
        } catch (e: Exception) {
            _state.trySend(ServiceEvent.Error("Failed to add subscription: ${e.message}"))
        }
    }

    private suspend fun importVlessConfigs(input: String) {
        try {
            // Each non-blank line is a candidate; lines the parser rejects are dropped silently,
            // so good lines in a mixed input still import.
            val trimmed = input.lines().filter { it.isNotBlank() }
            val configs = trimmed.mapNotNull { configParser.parse(it.trim()) }

            if (configs.isEmpty()) {
                _state.trySend(ServiceEvent.Error("No valid configs found"))
                return
            }

            // Servers are added one at a time, so an exception midway keeps the earlier ones and
            // reports a parse error.
            configs.forEach { serverRepo.addServer(it) }

            // One valid line reports its display name; three report "3 servers added".
            _state.trySend(if (configs.size == 1) {
                ServiceEvent.Success("Server added: ${configs.first().displayName}")
            } else {
                ServiceEvent.Success("${configs.size} servers added")
            })
        } catch (e: Exception) {
            _state.trySend(ServiceEvent.Error("Failed to parse config: ${e.message}"))
        }
    }

    private suspend fun addSubscriptionFallback(link: String) {
        try {
            subscriptionRepo.addSubscription(link).getOrThrow()
            _state.trySend(ServiceEvent.Success("Subscription added"))
        } catch (e: Exception) {
            _state.trySend(ServiceEvent.Error("Failed to add subscription: ${e.message}"))
        }
    }

    /**
     * A named companion, so the LinkDecoder.decodePayload calls in handleLink reach this object;
     * it holds no state.
     */
    companion object LinkDecoder {
        private fun toRawGithubUrl(url: String): String {
            val cleaned = url.replace("/refs/heads/", "/")
            val gh = Regex("""https?://github\.com/([^/]+)/([^/]+)/blob/([^/]+)/(.+)""")
                .matchEntire(cleaned) ?: return cleaned
            return "https://raw.githubusercontent.com/${gh.groupValues[1]}/${gh.groupValues[2]}/${gh.groupValues[3]}/${gh.groupValues[4]}"
        }

        fun decodePayload(data: String): String? {
            // All later checks and decoding see the host-replaced text.
            val withHosts = HostReplacer.replaceHosts(data)
            // If it already contains ://, return as is
            if (withHosts.contains("://")) return withHosts

            // Try standard Base64
            try {
                // The standard decoder rejects - and _ and missing padding, which the next attempt
                // handles; bytes are read as UTF-8.
                val decoded = Base64.getDecoder().decode(withHosts)
                return String(decoded)
            } catch (_: Exception) {
                // Try URL-safe Base64 with padding
                try {
                    var payload = withHosts.replace("-", "+").replace("_", "/")
                    // Pads to a multiple of four; a 10-character payload gets two '='.
                    while (payload.length % 4 != 0) payload += "="
                    val decoded = Base64.getDecoder().decode(payload)
                    return String(decoded)
                } catch (_: Exception) {
                    // Unchanged input that is neither a link, Base64 nor JSON
                    if (withHosts == data && !withHosts.startsWith("{")) return null
                    // Text that host replacement changed, or that starts with {, is returned as is
                    // even though it did not decode.
                    return withHosts
                }
            }
        }
    }
}

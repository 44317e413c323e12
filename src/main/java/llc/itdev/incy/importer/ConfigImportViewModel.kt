package llc.itdev.incy.importer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.RoutingProfileRepository
import llc.itdev.incy.data.premium.ServerRepository
import llc.itdev.incy.data.premium.SubscriptionRepository
import llc.itdev.incy.data.security.crypto.CipherUtil
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.latency.LatencyTester
import llc.itdev.incy.service.AppLogger
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

/**
 * Works with the parser for single configs, three repositories for persistence, and preferences
 * for routing enablement and latency-test settings.
 */
class ConfigImportViewModel(
    private val parser: ConfigParser,
    private val serverRepository: ServerRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val preferences: PreferencesManager,
    private val routingRepository: RoutingProfileRepository
) {
    /**
     * The SupervisorJob stops one failing child, such as a single latency probe, from cancelling
     * the scope's other coroutines; Main dispatch means launched blocks start on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val inputTextFlow = MutableStateFlow("")
    val inputText: StateFlow<String> = inputTextFlow.asStateFlow()
    /**
     * Recomputed on every edit by onInputChanged; importText uses this value unless decoding crypt
     * links changed the text.
     */
    private val detectedFormatFlow = MutableStateFlow(InputFormat.UNKNOWN)
    val detectedFormat: StateFlow<InputFormat> = detectedFormatFlow.asStateFlow()
    private val loadingFlow = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = loadingFlow.asStateFlow()
    /**
     * Null means there is no outcome to show; a success carries the user-facing message, a failure
     * its exception.
     */
    private val resultFlow = MutableStateFlow<Result<String>?>(null)
    val result: StateFlow<Result<String>?> = resultFlow.asStateFlow()

    private val latencyFlow = MutableStateFlow<Map<String, Int?>>(emptyMap())
    /** The last measured delay per server id, in ms: -1 for a local address, null when unreachable. */
    val latency: StateFlow<Map<String, Int?>> = latencyFlow.asStateFlow()

    /**
     * Set by decodeCryptLinks and consumed by importSubscription; onInputChanged resets it
     * together with hasCryptLinks, so values from earlier text are not applied to new input.
     */
    private var subscriptionUrl: String? = null
    private var hasCryptLinks: Boolean = false

    /**
     * Any edit discards the previous outcome along with the crypt-link state derived from the old
     * text.
     */
    fun onInputChanged(newText: String) {
        inputTextFlow.value = newText
        detectedFormatFlow.value = InputFormat.detect(newText)
        resultFlow.value = null
        subscriptionUrl = null
        hasCryptLinks = false
    }

    /**
     * The first pass records every decryptable crypt link, keyed by its trimmed decrypted text, so
     * the bulk path can tell those subscriptions apart. A single undecryptable link aborts the
     * whole import with a failure before loading starts. For example, one valid and one corrupted
     * link import nothing.
     */
    fun importText() {
        val cryptUrls = HashMap<String, Boolean>()
        inputTextFlow.value.split('\n').forEach { line ->
            val t = line.trim()
            if (t.startsWith("incy://crypt1/", ignoreCase = true)) {
                val dec = decryptLink(t)
                if (dec != null) cryptUrls[dec.first.trim()] = true
                else { resultFlow.value = Result.failure(Exception("Invalid encrypted link")); return }
            }
        }
        // Decoding runs again here to rewrite the text and set subscriptionUrl and hasCryptLinks
        // as side effects. The format is re-detected only when the text changed, because the
        // stored format came from the raw input.
        val decrypted = decodeCryptLinks(inputTextFlow.value)
        val fmt = if (decrypted != inputTextFlow.value) {
            InputFormat.detect(decrypted)
        } else detectedFormatFlow.value
        val text = decrypted.trim()
        // Blank input returns silently, leaving loading and result untouched.
        if (text.isBlank()) return
        loadingFlow.value = true
        scope.launch {
            try {
                // A JSON config (an object or an array of them) is read whole, not split at its lines.
                val json = text.startsWith("{") || text.startsWith("[")
                // splitEntries breaks on both newline and semicolon, so "a;b" becomes two entries.
                val entries = if (json) listOf(text) else splitEntries(text)
                // A WireGuard .conf is one server, read whole.
                if (entries.size > 1 && !ConfigParser.isSingleConfig(text)) {
                    processInput(entries, cryptUrls)
                } else {
                    when (fmt) {
                        InputFormat.SUBSCRIPTION -> importSubscription(text)
                        InputFormat.VLESS_CONFIG, InputFormat.VMESS_CONFIG,
                        InputFormat.TROJAN_CONFIG, InputFormat.SHADOWSOCKS_CONFIG -> addServer(text)
                        InputFormat.MULTIPLE_CONFIGS -> addConfigLines(text)
                        InputFormat.ROUTING_PROFILE -> importRoutingProfile(text)
                        // UNKNOWN text that is not JSON does nothing, so the result stays null.
                        InputFormat.UNKNOWN -> if (json) addConfigsFromJson(text)
                    }
                }
            } catch (e: Exception) {
                // Any importer exception becomes a failure result, and the finally block clears
                // loading in every case.
                resultFlow.value = Result.failure(e)
            } finally {
                loadingFlow.value = false
            }
        }
    }

    /**
     * Detects each entry's format on its own and catches errors per entry, so one bad line is
     * counted as failed and the rest still run.
     */
    private suspend fun processInput(
        entries: List<String>,
        cryptUrls: Map<String, Boolean>
    ) {
        var added = 0
        var skipped = 0
        var failed = 0
        val errors = ArrayList<String>()

        for (entry in entries) {
            try {
                when (InputFormat.detect(entry)) {
                    InputFormat.SUBSCRIPTION -> {
                        // The lookup uses the trimmed entry, matching how importText keyed the
                        // decrypted links, so the repository learns which subscriptions arrived
                        // through a crypt link.
                        val fromCryptLink = cryptUrls[entry.trim()] == true
                        val fetched = subscriptionRepository.addSubscription(entry, fromCryptLink)
                        fetched.onFailure { error ->
                            failed++
                            errors.add(error.message ?: "subscription failed")
                        }
                        fetched.onSuccess { subscription ->
                            added++
                            val servers = serverRepository.observeServers(subscription.id).first()
                            // The first server of a new subscription is selected only when no
                            // server is selected yet.
                            if (serverRepository.observeSelectedServer().first() == null) {
                                servers.firstOrNull()?.let { serverRepository.selectServer(it.id) }
                            }
                        }
                    }
                    InputFormat.VLESS_CONFIG, InputFormat.VMESS_CONFIG,
                    InputFormat.TROJAN_CONFIG, InputFormat.SHADOWSOCKS_CONFIG -> {
                        val cfg = parser.parse(entry)
                        if (cfg == null) { failed++; errors.add("parse failed"); continue }
                        // Duplicates are matched by address, port and uuid, and a match counts as
                        // skipped rather than failed.
                        if (serverRepository.exists(cfg.address, cfg.port, cfg.uuid)) {
                            skipped++
                        } else {
                            serverRepository.addServer(cfg)
                            added++
                            if (serverRepository.observeSelectedServer().first() == null) {
                                serverRepository.selectServer(cfg.id)
                            }
                        }
                    }
                    InputFormat.MULTIPLE_CONFIGS -> {
                        // A MULTIPLE_CONFIGS entry is split again and each part is counted
                        // separately, so one entry can add several servers; return@forEach moves
                        // on to the next part.
                        splitEntries(entry).forEach { sub ->
                            val cfg = parser.parse(sub)
                            if (cfg == null) { failed++; errors.add("parse failed"); return@forEach }
                            if (serverRepository.exists(cfg.address, cfg.port, cfg.uuid)) {
                                skipped++
                            } else {
                                serverRepository.addServer(cfg)
                                added++
                                if (serverRepository.observeSelectedServer().first() == null) {
                                    serverRepository.selectServer(cfg.id)
                                }
                            }
                        }
                    }
                    InputFormat.ROUTING_PROFILE -> {
                        // The routing import reports through resultFlow; read and clear it here.
                        importRoutingProfile(entry)
                        val res = resultFlow.value
                        if (res?.isSuccess == true) added++ else {
                            failed++
                            errors.add(res?.exceptionOrNull()?.message ?: "routing profile failed")
                        }
                        resultFlow.value = null
                    }
                    InputFormat.UNKNOWN -> { failed++; errors.add("unknown format") }
                }
            } catch (e: Exception) {
                failed++
                errors.add(e.message ?: "error")
            }
        }

        // Builds a compact summary; for example, 3 added, 1 skipped and 2 failed gives "+3, =1,
        // !2".
        val msg = StringBuilder()
        if (added > 0) msg.append("+$added")
        if (skipped > 0) { if (msg.isNotEmpty()) msg.append(", "); msg.append("=$skipped") }
        if (failed > 0) { if (msg.isNotEmpty()) msg.append(", "); msg.append("!$failed") }
        // With nothing added or skipped, only the first collected error is shown and the input is
        // kept. A run where every entry was skipped still counts as success and clears the input.
        if (added == 0 && skipped == 0) {
            val err = if (errors.isNotEmpty()) errors.first() else "Nothing imported"
            resultFlow.value = Result.failure(Exception(err))
        } else {
            resultFlow.value = Result.success("Bulk import: ${msg}")
            inputTextFlow.value = ""
        }
    }

    /**
     * Reads and clears hasCryptLinks before the repository call, so the flag applies to this one
     * subscription whether or not adding succeeds.
     */
    private suspend fun importSubscription(url: String) {
        val fromCryptLink = hasCryptLinks
        hasCryptLinks = false
        val subscription = subscriptionRepository.addSubscription(url, fromCryptLink).getOrElse { error ->
            resultFlow.value = Result.failure(error)
            return
        }
        // A subscription URL carried inside a decrypted crypt link replaces the stored URL of the
        // new subscription; subscriptionUrl is cleared on this success path.
        val pendingUrl = subscriptionUrl
        if (pendingUrl != null && pendingUrl.isNotBlank()) {
            subscriptionRepository.updateUrl(subscription.id, pendingUrl)
        }
        subscriptionUrl = null
        val servers = serverRepository.observeServers(subscription.id).first()
        if (serverRepository.observeSelectedServer().first() == null) {
            servers.firstOrNull()?.let { serverRepository.selectServer(it.id) }
        }
        // Auto-testing runs in its own IO coroutine, so the success message is published without
        // waiting for the probes.
        if (preferences.autoTestServers().first() && servers.isNotEmpty()) {
            scope.launch(Dispatchers.IO) {
                testServers(servers)
            }
        }
        resultFlow.value = Result.success("${subscription.name} (${servers.size} servers)")
        inputTextFlow.value = ""
    }

    /**
     * A single object is wrapped in a one-element array so both shapes share one loop. Non-object
     * elements, unparseable objects and duplicates are skipped without being counted.
     */
    private suspend fun addConfigsFromJson(json: String) {
        val array = try { if (json.startsWith("{")) JSONArray().put(JSONObject(json)) else JSONArray(json) } catch (e: Exception) {
            resultFlow.value = Result.failure(Exception("Invalid JSON array"))
            return
        }
        var addedCount = 0
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val config = parser.parse(obj.toString()) ?: continue
            if (!serverRepository.exists(config.address, config.port, config.uuid)) {
                serverRepository.addServer(config)
                addedCount++
            }
        }
        inputTextFlow.value = ""
        resultFlow.value = if (addedCount > 0) Result.success("Added $addedCount servers")
        else Result.failure(Exception("No configs added"))
    }

    /**
     * Returns the same text when no crypt prefix appears, which importText relies on for its
     * equality check. Each decrypted pair gives replacement text first and an optional
     * subscription URL second; only the first nonblank URL is kept. Lines that fail to decrypt
     * stay as they were.
     */
    private fun decodeCryptLinks(text: String): String {
        if (!text.contains("incy://crypt1/", ignoreCase = true)) return text
        val out = ArrayList<String>()
        var subUrl: String? = null
        var changed = false
        for (line in text.split('\n')) {
            val t = line.trim()
            if (t.startsWith("incy://crypt1/", ignoreCase = true)) {
                val dec = decryptLink(t)
                if (dec != null) {
                    out.add(dec.first)
                    changed = true
                    if (subUrl == null && !dec.second.isNullOrBlank()) subUrl = dec.second
                    continue
                }
            }
            out.add(line)
        }
        if (subUrl != null) this.subscriptionUrl = subUrl
        if (changed) hasCryptLinks = true
        return out.joinToString("\n")
    }

    /**
     * Returns null instead of throwing, so callers treat any undecryptable link through a single
     * null check.
     */
    private fun decryptLink(link: String): Pair<String, String?>? {
        return try {
            CipherUtil.decrypt(link)
        } catch (e: Exception) {
            // Retry with the payload normalised (surrounding whitespace and trailing slashes removed).
            val raw = link.substring(14).trim().trimEnd('/')
            if (raw.isEmpty()) return null
            try { CipherUtil.decrypt("incy://crypt1/$raw") } catch (e: Exception) { null }
        }
    }

    /**
     * Splits on newlines and semicolons and drops blanks; for example "a; ;b\n" gives [a, b].
     */
    private fun splitEntries(text: String): List<String> =
        text.split('\n', ';').map { it.trim() }.filter { it.isNotBlank() }

    /**
     * A duplicate is reported as a success, not a failure, and the input is left in place.
     */
    private suspend fun addServer(configText: String) {
        val config = parser.parse(configText.trim())
        if (config == null) {
            resultFlow.value = Result.failure(Exception("Failed to parse config"))
            return
        }
        if (serverRepository.exists(config.address, config.port, config.uuid)) {
            resultFlow.value = Result.success("Server already exists")
            return
        }
        serverRepository.addServer(config)
        if (serverRepository.observeSelectedServer().first() == null) {
            serverRepository.selectServer(config.id)
        }
        resultFlow.value = Result.success("Server added: ${config.name}")
        inputTextFlow.value = ""
    }

    fun clearResult() {
        resultFlow.value = null
    }

    /**
     * Suspend variant that returns the outcome message instead of leaving it in the flows. Unlike
     * importText, an undecryptable link is not fatal and simply stays in the text. Returns null
     * for blank input or a single entry of UNKNOWN format.
     */
    suspend fun importContent(text: String): String? {
        val cryptUrls = HashMap<String, Boolean>()
        for (line in text.split('\n')) {
            val t = line.trim()
            if (t.startsWith("incy://crypt1/", ignoreCase = true)) {
                val dec = decryptLink(t)
                if (dec != null) cryptUrls[dec.first.trim()] = true
            }
        }
        val decoded = decodeCryptLinks(text).trim()
        if (decoded.isBlank()) return null
        val entries = splitEntries(decoded)
        // More than one entry after splitting goes to the bulk path with the crypt-link map.
        if (entries.size > 1) {
            loadingFlow.value = true
            try {
                processInput(entries, cryptUrls)
            } catch (e: Exception) {
                resultFlow.value = Result.failure(e)
            }
        } else {
            val fmt = InputFormat.detect(decoded)
            if (fmt == InputFormat.UNKNOWN) return null
            loadingFlow.value = true
            try {
                when (fmt) {
                    InputFormat.SUBSCRIPTION -> importSubscription(decoded)
                    InputFormat.VLESS_CONFIG, InputFormat.VMESS_CONFIG,
                    InputFormat.TROJAN_CONFIG, InputFormat.SHADOWSOCKS_CONFIG -> addServer(decoded)
                    InputFormat.MULTIPLE_CONFIGS -> addConfigLines(decoded)
                    InputFormat.ROUTING_PROFILE -> importRoutingProfile(decoded)
                    InputFormat.UNKNOWN -> {}
                }
            } catch (e: Exception) {
                resultFlow.value = Result.failure(e)
            }
        }
        loadingFlow.value = false
        // The outcome is moved out of the shared state. A success returns its message; a failure
        // returns the exception's message, which can itself be null.
        val value = resultFlow.value
        resultFlow.value = null
        if (value == null) return null
        val error = value.exceptionOrNull()
        return if (error == null) value.getOrNull() else error.message
    }

    /**
     * Follows one of two routes. A URL after a known prefix is fetched remotely. Otherwise the
     * text after the prefix, or the whole input when there is none, is decoded as base64 and then
     * as plain text.
     */
    private suspend fun importRoutingProfile(input: String) {
        val trimmed = input.trim()
        val profilePrefixes = listOf(
            "://autorouting/onadd/",
            "://autorouting/add/",
        )
        val routingOnAdd = listOf(
            "://routing/onadd/",
            "://routing/add/",
        )
        var remoteUrl: String? = null
        var autoRouting = false
        // Only the first matching prefix is considered.
        for (prefix in profilePrefixes + routingOnAdd) {
            // Matching is case-insensitive, but the substring is taken from the original text, so
            // the payload keeps its case.
            val idx = trimmed.lowercase().indexOf(prefix)
            if (idx < 0) continue
            val candidate = URLDecoder.decode(trimmed.substring(idx + prefix.length).trim(), "UTF-8")
            if (candidate.lowercase().startsWith("http://") || candidate.lowercase().startsWith("https://")) {
                remoteUrl = candidate
                autoRouting = prefix in profilePrefixes
            }
            break
        }
        if (remoteUrl != null) {
            // Drops the refs/heads segment, so ".../repo/refs/heads/main/p.json" becomes
            // ".../repo/main/p.json".
            val fixedUrl = remoteUrl.replace("/refs/heads/", "/")
            withContext(Dispatchers.IO) {
                routingRepository.importRemote(fixedUrl, autoRouting)
                    .onSuccess { profile ->
                        resultFlow.value = Result.success("Profile \"${profile.name}\" imported")
                        inputTextFlow.value = ""
                    }
                    .onFailure { resultFlow.value = Result.failure(it) }
            }
            return
        }
        var encoded = trimmed
        // A second scan strips the prefix for inline payloads, using the same first-match order as
        // the URL scan.
        for (prefix in profilePrefixes + routingOnAdd) {
            val idx = encoded.lowercase().indexOf(prefix)
            if (idx >= 0) { encoded = encoded.substring(idx + prefix.length).trim(); break }
        }
        val profile = RoutingProfile.decodeBase64(encoded) ?: RoutingProfile.decodePlain(encoded)
        if (profile == null) {
            resultFlow.value = Result.failure(Exception("Failed to decode routing profile"))
            return
        }
        // Routing is enabled and the profile saved before geo files are fetched, so a failed
        // download still leaves the profile imported.
        preferences.setRoutingEnabled(true)
        routingRepository.saveProfile(profile, true)
        // Then the geo files the profile refers to are fetched; a failure is only logged.
        if (profile.geoipUrl.isNotBlank() || profile.geositeUrl.isNotBlank()) {
            try {
                routingRepository.downloadGeoFiles(profile).getOrThrow()
            } catch (e: Exception) {
                AppLogger.warn("AddContent", "Geo download failed: ${e.message}")
            }
        }
        resultFlow.value = Result.success("Profile \"${profile.name}\" imported")
        inputTextFlow.value = ""
    }

    /**
     * Adds the server in the background with no duplicate check and no result update; failures are
     * only logged.
     */
    fun addStandaloneServer(config: VLESSConfig) {
        scope.launch {
            try {
                serverRepository.addServer(config)
                if (serverRepository.observeSelectedServer().first() == null) {
                    serverRepository.selectServer(config.id)
                }
            } catch (e: Exception) { AppLogger.error("AddContent", "addStandaloneServer failed: ${e.message}") }
        }
    }

    /**
     * Splits only on line breaks and ignores unparseable lines without counting them. Unlike
     * addServer, it never auto-selects a server. The input is cleared only when servers were added
     * with none skipped; for example, 2 added and 1 skipped yields "Added 2 servers, skipped 1"
     * and keeps the input.
     */
    private suspend fun addConfigLines(text: String) {
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
        var addedCount = 0
        var skippedCount = 0

        for (line in lines) {
            val config = parser.parse(line) ?: continue
            if (serverRepository.exists(config.address, config.port, config.uuid)) {
                skippedCount++
            } else {
                serverRepository.addServer(config)
                addedCount++
            }
        }

        resultFlow.value = when {
            addedCount == 0 && skippedCount > 0 -> Result.success("All servers already exist")
            addedCount > 0 && skippedCount > 0 -> Result.success(
                "Added $addedCount servers, skipped $skippedCount"
            )
            addedCount > 0 -> {
                inputTextFlow.value = ""
                Result.success("Added $addedCount servers")
            }
            else -> Result.failure(Exception("Failed to add servers"))
        }
    }

    /**
     * Local addresses are filtered out, so they are never probed and their map entries are left as
     * they are.
     */
    suspend fun testServers(configs: List<VLESSConfig>) {
        val toTest = configs.filter { !LatencyTester.isLocalAddress(it.address) }
        if (toTest.isEmpty()) return
        // The preference is in seconds; for example, 5 gives a 5000 ms timeout.
        val timeoutMs = preferences.timeoutSeconds().first() * 1_000
        val probeMode = preferences.probeMode().first()
        val probeTarget = preferences.probeTarget().first()

        // Addresses are resolved once for the whole list and shared by every probe.
        val addresses = LatencyTester.resolveAddresses(toTest.map { it.address })
        // Proxy-based probe modes run in smaller batches.
        val batchSize = if (probeMode in listOf("proxy_get", "proxy_head", "incy")) 8 else 10
        // Each batch runs its probes concurrently and waits for all of them before the next batch
        // starts, which caps the number of parallel probes.
        for (batch in toTest.chunked(batchSize)) {
            val jobs = batch.map { config ->
                scope.async(Dispatchers.IO) {
                    LatencyTester.measureDelay(addresses, config, probeMode, timeoutMs, probeTarget)
                }
            }
            val delays = jobs.awaitAll()
            // awaitAll keeps the order of the jobs, so zipping batch ids with delays pairs each
            // server with its own result. Merging after each batch publishes partial results, and
            // a new value replaces an older one for the same id.
            latencyFlow.value = latencyFlow.value + batch.map { it.id }.zip(delays)
        }
    }
}

package llc.itdev.incy.data.premium

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.platform.AppPaths
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Supports:
 * - Built-in presets
 * - User-created/edited profiles stored as JSON
 * - Geo data downloads with hash-based change detection
 */
class RoutingProfileRepository(
    private val preferences: PreferencesManager? = null
) {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val routingDir: File = AppPaths.routingDir
    private val geoDir: File = AppPaths.geoDir
    private val geoTrimmedDir: File = AppPaths.geoTrimmedDir
    /**
     * Recomputed on each access; routingDir itself is fixed at construction.
     */
    private val deletedFile: File get() = java.io.File(routingDir, "_deleted.txt")

    private val _profiles = MutableStateFlow<List<RoutingProfile>>(emptyList())
    val profiles: Flow<List<RoutingProfile>> = _profiles

    private val _activeProfileId = MutableStateFlow("default")
    val activeProfileId: Flow<String> = _activeProfileId

    private val _activeProfile = MutableStateFlow(RoutingProfile.defaultProfile())
    val activeProfile: Flow<RoutingProfile> = _activeProfile

    // Created lazily — only instantiated when a method actually accesses it (geo download functions)
    private val httpClient: OkHttpClient by lazy { createHttpClient() }

    init {
        refreshProfiles()
        preferences?.getActiveRoutingProfileId()?.let { activeId ->
            _activeProfileId.value = activeId
            // refreshProfiles runs first so the saved id can match disk profiles; an unknown id is
            // kept but the default profile is used.
            _activeProfile.value = findProfileById(activeId) ?: RoutingProfile.defaultProfile()
        }
        AppPaths.activeProfileGeoPath = getProfileGeoDir(_activeProfile.value).absolutePath
    }

    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Refreshes the profiles list from both disk and presets.
     * Presets are shown unless a file with the same ID exists on disk or the preset was deleted.
     */
    fun refreshProfiles() {
        val presets = RoutingProfile.presetProfiles()
        val disk = loadProfilesFromDisk()
        val deleted = loadDeletedIds()
        // A disk file whose id matches a preset replaces that preset, which is how edited presets
        // override built-ins.
        val diskIds = disk.map { it.id }.toSet()
        val filteredPresets = presets.filter { preset ->
            preset.id !in diskIds && preset.id !in deleted
        }
        // Presets always come before disk profiles; disk order follows listFiles and is not
        // sorted.
        _profiles.value = filteredPresets + disk
        // A saved or deleted active profile is picked up again, so the next connect reads its
        // current rules.
        _activeProfile.value = findProfileById(_activeProfileId.value) ?: RoutingProfile.defaultProfile()
        AppPaths.activeProfileGeoPath = getProfileGeoDir(_activeProfile.value).absolutePath
    }

    private fun loadProfilesFromDisk(): List<RoutingProfile> {
        if (!routingDir.exists()) return emptyList()
        return routingDir.listFiles()
            ?.filter { it.extension == "json" }
            ?.mapNotNull { file ->
                try {
                    // Unreadable or malformed files are skipped silently, so one bad file never
                    // hides the others.
                    json.decodeFromString<RoutingProfile>(file.readText())
                } catch (_: Exception) {
                    null
                }
            }
            ?: emptyList()
    }

    /**
     * Saves a profile to local JSON file; with [applyNow] it also becomes the active profile.
     */
    suspend fun saveProfile(profile: RoutingProfile, applyNow: Boolean = false) = withContext(Dispatchers.IO) {
        routingDir.mkdirs()
        val file = profileFile(profile.id) ?: throw IOException("Invalid profile id: ${profile.id}")
        file.writeText(json.encodeToString(RoutingProfile.serializer(), profile))
        refreshProfiles()
        if (applyNow) setActiveProfile(profile.id)
    }

    // Resolves the JSON file for a profile ID, or null if it would land outside routingDir.
    private fun profileFile(id: String): File? {
        val base = routingDir.canonicalFile
        val file = File(base, "$id.json").canonicalFile
        // Canonical paths resolve ".." and separators, so an id like "../x" or "a/b" lands outside
        // routingDir and yields null; saveProfile then throws and deleteProfile skips the file.
        return if (file.parentFile == base) file else null
    }

    /**
     * Deletes a profile's file. For presets, also remembers the ID so it stays deleted.
     */
    suspend fun deleteProfile(id: String) = withContext(Dispatchers.IO) {
        // Recording a preset id happens even when no file existed, so an unedited preset is also
        // hidden.
        profileFile(id)?.delete()
        // Remember deleted preset IDs so they don't reappear
        if (id in RoutingProfile.presetProfiles().map { it.id }) {
            appendDeletedId(id)
        }
        refreshProfiles()
        // Clean up geo data if no profiles use geo URLs anymore
        cleanupGeoFiles()
    }

    private fun appendDeletedId(id: String) {
        try {
            routingDir.mkdirs()
            deletedFile.appendText("$id\n")
        } catch (_: Exception) {}
    }

    private fun loadDeletedIds(): Set<String> {
        return try {
            if (deletedFile.exists()) {
                // Repeated appends of the same id collapse into the set.
                deletedFile.readLines().filter { it.isNotBlank() }.toSet()
            } else emptySet()
        } catch (_: Exception) { emptySet() }
    }

    private fun findProfileById(id: String): RoutingProfile? {
        return _profiles.value.find { it.id == id }
    }

    // Find a profile by its unique name, stored in the state.
    fun findProfileByName(name: String): RoutingProfile? {
        // The first match in list order wins, with presets checked before disk profiles.
        return _profiles.value.find { it.name.trim().equals(name.trim(), ignoreCase = true) }
    }

    suspend fun setActiveProfile(id: String) {
        _activeProfileId.value = id
        // An id that matches nothing is still stored and persisted while the default profile
        // becomes active.
        _activeProfile.value = findProfileById(id) ?: RoutingProfile.defaultProfile()
        // IncyCore.initGeoFiles looks here first for the profile's geo files.
        AppPaths.activeProfileGeoPath = getProfileGeoDir(_activeProfile.value).absolutePath
        preferences?.setActiveRoutingProfileId(id)
    }

    // Import a profile. Update if name exists, add new if name is unique.
    // Name is the only unique key for profiles.
    suspend fun upsertProfile(profile: RoutingProfile) {
        // Matching is trimmed and case-sensitive, unlike findProfileByName, so "Work" and "work"
        // are separate profiles here.
        val existing = _profiles.value.find { it.name.trim() == profile.name.trim() }
        if (existing != null) {
            // Update existing by keeping its ID
            saveProfile(profile.copy(id = existing.id))
        } else {
            saveProfile(profile)
        }
    }

    // Import geo profile: always resolve by name, keeping the stored geo version and hashes.
    suspend fun importProfile(
        profile: RoutingProfile,
        isActive: Boolean
    ): Boolean {
        // Lookup uses the same trimmed, case-sensitive name rule as upsertProfile.
        val existing = _profiles.value.find { it.name.trim() == profile.name.trim() }
        if (existing != null) {
            val urlsChanged = existing.geoipUrl != profile.geoipUrl ||
                    existing.geositeUrl != profile.geositeUrl
            // Take the incoming profile but keep the existing ID, geo version and hashes
            saveProfile(
                profile.copy(
                    id = existing.id,
                    geoVersion = existing.geoVersion,
                    geoipHash = existing.geoipHash,
                    geositeHash = existing.geositeHash
                )
            )
            if (isActive) {
                setActiveProfile(existing.id)
            }
            // True only when a URL differs; other edits to an existing profile report false.
            return urlsChanged
        }
        // A new profile keeps its incoming id, so an existing file with that id is overwritten.
        val newProfile = profile.copy(isPreset = false)
        saveProfile(newProfile)
        if (isActive) {
            setActiveProfile(newProfile.id)
        }
        return true // New profile — treat as changed
    }

    /**
     * Imports the profile served at [url] (JSON, Base64 or a routing link) and makes it active,
     * then fetches its geo files. With [autoRouting] the URL is kept as its source, so
     * RoutingAutoUpdater refetches it. A geo failure is only logged; the import still counts.
     */
    suspend fun importRemote(url: String, autoRouting: Boolean): Result<RoutingProfile> = withContext(Dispatchers.IO) {
        try {
            val content = httpClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                resp.body?.string()?.trim().orEmpty()
            }
            val fetched = RoutingProfile.parseLink(content) ?: RoutingProfile.parseRaw(content)
                ?: throw IOException("Failed to decode routing profile")
            val profile = if (autoRouting) {
                fetched.copy(sourceUrl = url, autoUpdate = true, updatedAt = System.currentTimeMillis())
            } else fetched
            saveProfile(profile, applyNow = true)
            if (profile.geoipUrl.isNotBlank() || profile.geositeUrl.isNotBlank()) {
                downloadGeoFiles(profile).onFailure { println("[RoutingProfileRepository] Geo download failed: ${it.message}") }
            }
            Result.success(profile)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Duplicate a profile with a unique name
    suspend fun duplicateProfile(id: String): RoutingProfile? {
        val original = findProfileById(id) ?: return null
        // Example: "Work" becomes "Work (копия)", then "Work (копия) 2", "Work (копия) 3" as names
        // are taken.
        val baseName = "${original.name} (копия)"
        val existingNames = _profiles.value.map { it.name.trim() }.toSet()
        val newName = if (baseName !in existingNames) baseName else {
            var i = 2
            while ("$baseName $i" in existingNames) i++
            "$baseName $i"
        }
        // A random id gives the copy its own file even when the original is a preset.
        val newId = UUID.randomUUID().toString()
        val copy = original.copy(id = newId, name = newName, isPreset = false)
        saveProfile(copy)
        return copy
    }

    // Export a profile to JSON string
    fun exportProfile(id: String): String? {
        val profile = findProfileById(id) ?: return null
        return json.encodeToString(RoutingProfile.serializer(), profile)
    }

    suspend fun ensureGeoData() = withContext(Dispatchers.IO) {
        // Delete cached geo files that are much smaller than the bundled ones
        val binDir = AppPaths.binDir
        for (fileName in listOf("geoip.dat", "geosite.dat")) {
            val cached = File(geoDir, fileName)
            val bundled = File(binDir, fileName)
            if (cached.exists() && bundled.exists()) {
                val cachedSize = cached.length()
                val bundledSize = bundled.length()
                // Cached is treated as stale when it is under 80% of the bundled size
                if (cachedSize < bundledSize * 80 / 100) {
                    println("[RoutingProfileRepository] Deleting stale $fileName ($cachedSize bytes vs bundled $bundledSize)")
                    cached.delete()
                }
            }
        }

        // Nothing to download when geo files are already present
        if (hasGeoFiles()) return@withContext

        // Auto-download missing geo data from default URLs
        geoDir.mkdirs()
        val defaultUrls = mapOf(
            "geoip.dat" to RoutingProfile.defaultProfile().geoipUrl,
            "geosite.dat" to RoutingProfile.defaultProfile().geositeUrl
        )
        for ((fileName, url) in defaultUrls) {
            val target = File(geoDir, fileName)
            // Each file is fetched independently; one failure is logged and the other is still
            // attempted.
            if (!target.exists()) {
                try {
                    println("[RoutingProfileRepository] Auto-downloading $fileName from $url")
                    val tempFile = File(geoDir, "$fileName.tmp")
                    // A temp file left by a download that broke off is dropped, so only this
                    // download's bytes can be installed.
                    tempFile.delete()
                    val request = Request.Builder().url(url).build()
                    // Use synchronous execute() — we're already on Dispatchers.IO
                    val response = httpClient.newCall(request).execute()
                    response.use { resp ->
                        if (!resp.isSuccessful) {
                            println("[RoutingProfileRepository] Failed to download $fileName: HTTP ${resp.code}")
                        } else {
                            resp.body?.byteStream()?.use { input ->
                                FileOutputStream(tempFile).use { output ->
                                    input.copyTo(output)
                                }
                            }
                        }
                    }
                    // A failed HTTP status writes no temp file, and a zero-length body is deleted
                    // rather than installed over a missing target.
                    if (tempFile.exists() && tempFile.length() > 0) {
                        if (installFile(tempFile, target)) {
                            println("[RoutingProfileRepository] $fileName downloaded (${target.length()} bytes)")
                        }
                    } else {
                        tempFile.delete()
                    }
                } catch (e: Exception) {
                    println("[RoutingProfileRepository] Failed to auto-download $fileName: ${e.message}")
                }
            }
        }
    }

    /**
     * Checks if geo data files exist (active profile's, bundled or cached).
     */
    fun hasGeoFiles(): Boolean {
        // Check active profile's dir first, then defaults
        AppPaths.activeProfileGeoPath?.let { profileDir ->
            val ip = File(profileDir, "geoip.dat")
            val site = File(profileDir, "geosite.dat")
            if (ip.exists() && site.exists()) return true
        }
        val binDir = AppPaths.binDir
        if (File(binDir, "geoip.dat").exists() && File(binDir, "geosite.dat").exists()) return true
        val ip = File(geoDir, "geoip.dat")
        val site = File(geoDir, "geosite.dat")
        return ip.exists() && site.exists()
    }

    /**
     * Failures, including HTTP errors and install failures, are returned as Result.failure and not
     * thrown.
     */
    suspend fun downloadGeoFiles(profile: RoutingProfile, forceUpdate: Boolean = false): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // Per-profile geo dir keyed by URL hash
            val profileGeoDir = getProfileGeoDir(profile)
            profileGeoDir.mkdirs()

            // Get current hashes from the stored profile (for change detection)
            val existingProfile = _profiles.value.find { it.name.trim() == profile.name.trim() }
            var storedHashIp = existingProfile?.geoipHash
            var storedHashSite = existingProfile?.geositeHash
            val storedVersion = existingProfile?.geoVersion
            val urlVersion = profile.geoVersion

            var anyChanged = false

            // Download geoip when the profile has a URL for it
            if (profile.geoipUrl.isNotBlank()) {
                val result = downloadGeoFile(
                    profile.geoipUrl, File(profileGeoDir, "geoip.dat"),
                    storedHashIp, urlVersion, storedVersion, "geoip.dat", forceUpdate
                )
                // An unchanged file still refreshes its hash in memory, but it is persisted only
                // if some file changed and the profile already exists.
                if (result.changed) { anyChanged = true; storedHashIp = result.hash }
                else if (result.hash != null) storedHashIp = result.hash
            }

            // Download geosite when the profile has a URL for it
            if (profile.geositeUrl.isNotBlank()) {
                val result = downloadGeoFile(
                    profile.geositeUrl, File(profileGeoDir, "geosite.dat"),
                    storedHashSite, urlVersion, storedVersion, "geosite.dat", forceUpdate
                )
                if (result.changed) { anyChanged = true; storedHashSite = result.hash }
                else if (result.hash != null) storedHashSite = result.hash
            }

            // Update stored hashes and version only when content actually changed
            if (anyChanged && existingProfile != null) {
                saveProfile(existingProfile.copy(
                    geoVersion = urlVersion ?: storedVersion,
                    geoipHash = storedHashIp,
                    geositeHash = storedHashSite
                ))
            } else if (forceUpdate) {
                // Forced update with nothing changed — touch the shared geo files' timestamps.
                val now = System.currentTimeMillis()
                val siteFile = File(geoDir, "geosite.dat")
                if (siteFile.exists()) siteFile.setLastModified(now)
                val ipFile = File(geoDir, "geoip.dat")
                if (ipFile.exists()) ipFile.setLastModified(now)
            }

            Result.success(anyChanged)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun resetToDefaults() = withContext(Dispatchers.IO) {
        // Delete all user profiles
        routingDir.listFiles()?.forEach { it.delete() }
        _activeProfileId.value = "default"
        _activeProfile.value = RoutingProfile.defaultProfile()
        preferences?.setActiveRoutingProfileId("default")
        // The active profile is reset before the list is rebuilt.
        refreshProfiles()
    }

    /**
     * Returns the last modified time of geoip.dat (represents geo update timestamp).
     * Returns null if the file doesn't exist.
     */
    fun getGeoIpLastModified(): Long? {
        val file = File(geoDir, "geoip.dat")
        return if (file.exists()) file.lastModified() else null
    }

    /**
     * Replaces [target] with [source] by renaming.
     *
     *  - The existing target is first renamed to a `.previous` backup;
     *  - [source] is renamed over the target;
     *  - On success the backup is dropped, on failure it is restored.
     *
     * Returns true when the new file is now in place.
     */
    private fun installFile(source: File, target: File): Boolean {
        // The backup sits in the same directory as the target, so every rename stays within one
        // directory.
        val backup = File(target.parentFile, "${target.name}.previous")
        val hadTarget = target.exists()
        if (hadTarget) {
            backup.delete()
            target.renameTo(backup)
        }
        if (source.renameTo(target)) {
            backup.delete()
            return true
        }
        // If the new file could not be moved in, the old copy is moved back and the temp file is
        // discarded.
        if (hadTarget && backup.exists()) {
            backup.renameTo(target)
            println("[GeoDownload] Install failed for ${target.name} — kept the previous copy")
        }
        source.delete()
        return false
    }

    /**
     * Returns a per-profile geo directory based on a hash of the profile's URLs.
     * Each unique URL set gets its own directory.
     *
     * Example: geoDir.parentFile/geo_profiles/a1b2c3/
     */
    fun getProfileGeoDir(profile: RoutingProfile): File {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest((profile.geoipUrl + profile.geositeUrl).toByteArray(Charsets.UTF_8))
        // Three digest bytes give six hex characters, e.g. 0xa1 0xb2 0xc3 -> "a1b2c3". The
        // directory depends only on the concatenated URL string, so profiles with identical URLs
        // share one directory.
        val hexPrefix = hash.take(3).joinToString("") { byteToHex(it) }
        return File(geoDir.parentFile, "geo_profiles/$hexPrefix")
    }

    /**
     * Resolves the geo directory for a profile. If the profile has per-profile geo
     * files, returns that directory. Otherwise falls back to the shared geoDir.
     */
    fun resolveGeoDir(profile: RoutingProfile?): File {
        if (profile == null) return geoDir
        val profileDir = getProfileGeoDir(profile)
        val hasGeoip = File(profileDir, "geoip.dat").exists()
        val hasGeosite = File(profileDir, "geosite.dat").exists()
        // If profile has its own dir with files, use it; otherwise shared
        return if (hasGeoip || hasGeosite) profileDir else geoDir
    }

    // Removes shared geo files when no profile has a geo URL.
    private fun cleanupGeoFiles() {
        // This runs after refreshProfiles, so the removed profile is no longer counted; presets
        // with geo URLs also keep the files.
        val hasUserProfileGeo = _profiles.value.any { profile ->
            profile.geoipUrl.isNotBlank() || profile.geositeUrl.isNotBlank()
        }
        if (!hasUserProfileGeo) {
            // This clears only the shared and trimmed directories; geo_profiles subdirectories are
            // left in place.
            geoDir.listFiles()?.forEach { it.delete() }
            geoTrimmedDir.listFiles()?.forEach { it.delete() }
            println("[GeoCleanup] Removed geo files — no profiles use geo URLs")
        }
    }

    // Downloads geo file with hash-based change detection.
    // Checks if the remote file differs from the locally stored SHA-256 hash before downloading.
    // Returns (changed, hash) where changed indicates a re-download happened.
    private fun downloadGeoFile(
        url: String, targetFile: File, existingHash: String?,
        geoVersion: String?,
        existingVersion: String?,
        logName: String, forceUpdate: Boolean
    ): GeoDownloadResult {
        // Try fetching the .sha256 sidecar URL for the remote hash
        val shaUrl = url + ".sha256"
        // Any network or parse error here leaves remoteHash null rather than failing the update.
        val remoteHash = try {
            val shaRequest = Request.Builder().url(shaUrl).header("Cache-Control", "no-cache").build()
            httpClient.newCall(shaRequest).execute().use { resp ->
                if (resp.isSuccessful) {
                    val raw = resp.body?.string()?.trim()
                    if (raw == null) {
                        null
                    } else {
                        // The sidecar may hold "hash  filename", so only the first
                        // whitespace-separated token is taken.
                        val parsed = raw.split(Regex("\\s+")).firstOrNull()
                        // SHA-256 is 64 hex chars — validate format
                        parsed?.takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
                            ?.also { println("[GeoDownload] .sha256 fetched: ${it.take(16)}... from $shaUrl") }
                            ?: run {
                                println("[GeoDownload] .sha256 parse failed: text='${raw.take(100)}' from $shaUrl")
                                null
                            }
                    }
                } else {
                    println("[GeoDownload] .sha256 fetch failed: HTTP ${resp.code} from $shaUrl")
                    null
                }
            }
        } catch (e: Exception) { null }

        // Hash comparison — compare remote hash with stored
        if (remoteHash != null && remoteHash == existingHash && targetFile.exists()) {
            println("[GeoDownload] $logName unchanged (hash: ${remoteHash.take(16)}...)")
            return GeoDownloadResult(false, remoteHash)
        }

        // Fallback: version check when no .sha256 is available
        if (!forceUpdate && remoteHash == null && targetFile.exists()
            && geoVersion != null && geoVersion == existingVersion && existingHash != null) {
            // Unless forced, a known version with a stored hash counts as up to date
            return GeoDownloadResult(false, existingHash)
        }

        val tempFile = File(targetFile.parentFile, "${targetFile.name}.tmp")
        val request = Request.Builder().url(url).header("Cache-Control", "no-cache").build()

        try {
            val response = httpClient.newCall(request).execute()
            response.use { resp ->
                if (!resp.isSuccessful) {
                    throw Exception("HTTP ${resp.code}")
                }
                // A null body throws, and the catch below removes any partial temp file before
                // rethrowing.
                resp.body?.byteStream()?.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                } ?: throw Exception("Empty response body")
            }
        } catch (e: Exception) {
            tempFile.delete()
            throw e
        }

        // Prefer the actual downloaded hash; fall back to remote hash from .sha256 if unavailable
        val newHash = sha256Hex(tempFile) ?: remoteHash
        // A file that does not match its .sha256 is refused and the installed copy stays.
        if (remoteHash != null && newHash != remoteHash) {
            tempFile.delete()
            println("[GeoDownload] $logName hash mismatch (${newHash?.take(16)}... vs .sha256 ${remoteHash.take(16)}...) — kept the previous copy")
            throw IOException("$logName does not match its .sha256")
        }
        // installFile is a rename-swap that keeps the previous copy if the swap fails.
        if (!installFile(tempFile, targetFile)) {
            throw IOException("Failed to install $logName")
        }
        println("[GeoDownload] $logName updated (${targetFile.length()} bytes, hash: ${newHash?.take(16)}...)")
        return GeoDownloadResult(true, newHash)
    }

    // Compute SHA-256 hex digest of a file, or null on failure.
    private fun sha256Hex(file: File): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { stream ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (stream.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            digest.digest().joinToString("") { byteToHexString(it) }
        } catch (e: Exception) { null }
    }

    private fun byteToHex(b: Byte): String = "%02x".format(b)

    private fun byteToHexString(b: Byte): String = "%02x".format(b)

    private data class GeoDownloadResult(val changed: Boolean, val hash: String?)
}

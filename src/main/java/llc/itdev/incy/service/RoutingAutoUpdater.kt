/*
 * Periodically refreshes routing profiles that carry a source URL by downloading their content,
 * decoding it and saving it over the stored profile. startAutoUpdate launches one loop in the IO
 * scope that waits, then calls checkAllProfiles each cycle. checkAllProfiles takes a snapshot of
 * the repository's profiles and hands each one to updateProfile. updateProfile rewrites GitHub
 * blob links, unwraps nested incy deep links, and downloads geo files only when their URLs change.
 * The job reference is the only mutable state, and it stops a second loop from starting.
 */
package llc.itdev.incy.service

import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import llc.itdev.incy.data.premium.RoutingProfileRepository
import llc.itdev.incy.domain.model.RoutingProfile

/**
 * Polls the profiles kept with their source URL, refetching each one and keeping its local
 * settings. Every step runs on Dispatchers.IO.
 */
class RoutingAutoUpdater(
    private val profileRepository: RoutingProfileRepository
) {
    /**
     * SupervisorJob keeps the scope usable if the loop fails, so a later startAutoUpdate can
     * launch again.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var updateJob: Job? = null

    fun startAutoUpdate() {
        // A finished or cancelled job is not active, so calling again starts a fresh loop.
        if (updateJob?.isActive == true) return
        println("[RoutingAutoUpdater] Starting")

        updateJob = scope.launch {
            delay(15_000L) // initial delay on startup
            // Cancelling updateJob stops the loop here or inside either delay.
            while (isActive) {
                checkAllProfiles()
                delay(1_800_000L) // 30 min
            }
        }
    }

    internal suspend fun checkAllProfiles() {
        try {
            // first() takes only the current list, so profiles added mid-cycle wait for the next
            // cycle.
            val profiles = profileRepository.profiles.first()

            val autoUpdateProfiles = profiles.filter { it.sourceUrl != null }
            if (autoUpdateProfiles.isEmpty()) return

            println("[RoutingAutoUpdater] Checking ${autoUpdateProfiles.size} profiles for updates")

            for (profile in autoUpdateProfiles) {
                // The per-profile catch lets the remaining profiles update when one fetch or parse
                // fails.
                try {
                    updateProfile(profile)
                } catch (e: Exception) {
                    println("[RoutingAutoUpdater] Failed to update '${profile.name}': ${e.message}")
                }
            }
        } catch (e: Exception) {
            println("[RoutingAutoUpdater] Update cycle failed: ${e.message}")
        }
    }

    suspend fun updateProfile(profile: RoutingProfile) {
        // Relies on the caller passing only profiles whose sourceUrl is non-null, as
        // checkAllProfiles does; otherwise this throws.
        val rawUrl = profile.sourceUrl!!
        // Convert GitHub blob URL to raw content URL
        val fetchUrl = convertGitHubUrl(rawUrl)

        val content = URL(fetchUrl).readText().trim()

        // Content may be a nested deep link (e.g. incy://routing/onadd/...)
        // or directly the profile data
        val contentLower = content.lowercase()

        val profileJson: String = if (contentLower.startsWith("incy://")) {
            println("[RoutingAutoUpdater] Content is a nested deep link, extracting routing data")
            val prefixes = listOf("://routing/onadd/", "://routing/add/", "://onadd/", "://routing/")
            var extracted: String? = null
            for (prefix in prefixes) {
                val idx = content.lowercase().indexOf(prefix.lowercase())
                if (idx >= 0) {
                    extracted = content.substring(idx + prefix.length).trim()
                    if (extracted.isNotEmpty()) break
                }
            }
            // With no usable payload, the profile is left unsaved and unchanged.
            if (extracted.isNullOrEmpty()) return
            extracted
        } else {
            content
        }

        // Try the first parser, then fall back to the second
        val newData = RoutingProfile.decode(profileJson) ?: RoutingProfile.parse(profileJson) ?: return

        // Preserve local settings (ID, enabled state, auto-update flags, source)
        val updated = newData.copy(
            id = profile.id,
            enabled = profile.enabled,
            autoUpdate = profile.autoUpdate,
            useGitHubRules = profile.useGitHubRules,
            sourceUrl = profile.sourceUrl,
            githubBaseUrl = profile.githubBaseUrl,
            updatedAt = System.currentTimeMillis()
        )

        // The profile is saved before any geo download, so a failed download still keeps the new
        // rules.
        profileRepository.saveProfile(updated)
        println("[RoutingAutoUpdater] Updated '${updated.name}' from URL")

        // Re-download geo files if URLs changed
        val geoChanged = profile.geoipUrl != updated.geoipUrl ||
                profile.geositeUrl != updated.geositeUrl

        // updated keeps the fetched geo URLs because the copy does not override them.
        if (geoChanged) {
            try {
                // getOrThrow turns a failed Result into an exception that is logged here rather
                // than passed to the caller.
                profileRepository.downloadGeoFiles(updated).getOrThrow()
            } catch (e: Exception) {
                println("[RoutingAutoUpdater] Failed to download geo files: ${e.message}")
            }
        }
    }

    private fun convertGitHubUrl(url: String): String {
        // The replace maps "github.com/o/r/blob/refs/heads/main/a.json" to ".../blob/main/a.json",
        // so the branch fits one segment.
        val normalized = url.replace("/refs/heads/", "/")
        val regex = Regex("""https?://github\.com/([^/]+)/([^/]+)/blob/([^/]+)/(.+)""")
        // Non-GitHub and raw URLs pass through, but still with any "/refs/heads/" removed.
        val match = regex.matchEntire(normalized) ?: return normalized
        val (owner, repo, branch, path) = match.destructured
        return "https://raw.githubusercontent.com/$owner/$repo/$branch/$path"
    }
}

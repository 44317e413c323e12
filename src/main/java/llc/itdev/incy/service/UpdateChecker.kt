/*
 * Fetches a JSON version manifest at most once per 12 hours. It picks the download link that fits
 * the current OS and CPU, and publishes an UpdateInfo through state when the manifest's version is
 * newer than the running one. UI code observes state and then calls either consumeUpdate to
 * dismiss the offer or openDownloadPage to act on it. The throttle time and the dismissed version
 * live only in this singleton's memory.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.PlatformInfo
import java.net.URL
import org.json.JSONObject

object UpdateChecker {

    data class UpdateInfo(
        val version: String,
        val downloadUrl: String,
        val name: String,
    )

    /**
     * Null means there is no pending offer; only checkForUpdates sets a value, and consumeUpdate
     * and openDownloadPage clear it.
     */
    private val mutableState = MutableStateFlow<UpdateInfo?>(null)
    val state: StateFlow<UpdateInfo?> = mutableState.asStateFlow()
    private var lastCheckTime = 0L
    private var dismissedVersion: String? = null
    private val currentVersion: String by lazy { getAppVersion() }

    /** Compare two version strings. Returns true if [version] is strictly newer than [otherVersion]. */
    private fun isNewerVersion(version: String, otherVersion: String): Boolean {
        // Segments that are not numbers are dropped and missing ones count as 0. For example
        // "1.10" vs "1.9" gives [1,10] vs [1,9], so true. "2.0-beta" becomes [2], and "1.2" vs
        // "1.2.0" is false.
        val a = version.split(".").mapNotNull { it.toIntOrNull() }
        val b = otherVersion.split(".").mapNotNull { it.toIntOrNull() }
        for (i in 0 until maxOf(a.size, b.size)) {
            val va = a.getOrElse(i) { 0 }
            val vb = b.getOrElse(i) { 0 }
            if (va > vb) return true
            if (va < vb) return false
        }
        return false
    }

    suspend fun checkForUpdates() {
        // Only check once every 12 hours at most
        if (System.currentTimeMillis() - lastCheckTime < 12 * 60 * 60 * 1000L) {
            // An early return here leaves any pending offer in state untouched.
            return
        }

        withContext(Dispatchers.IO) {
            // The timestamp is recorded before the fetch, so a failed check is not retried within
            // 12 hours either.
            lastCheckTime = System.currentTimeMillis()
            try {
                val connection = URL(updateUrl).openConnection().apply { connectTimeout = 15_000; readTimeout = 15_000 }
                val json = JSONObject(connection.getInputStream().bufferedReader().use { it.readText() })
                // optString yields an empty string when the key is missing; that parses to an
                // empty list, so isNewerVersion is false and no offer is made.
                val version = json.optString("version")
                val downloadUrl = selectDownloadUrl(json)
                // A version the user dismissed (consumeUpdate) is not offered again.
                if (downloadUrl != null && version != dismissedVersion && isNewerVersion(version, currentVersion)) {
                    // A check that finds nothing newer does not clear an offer already held in
                    // state.
                    mutableState.value = UpdateInfo(version, downloadUrl, json.optString("name").ifEmpty { "INCY $version" })
                }
            } catch (e: Exception) {
                AppLogger.warn("UpdateChecker", "update check failed: ${e.message}")
            }
        }
    }

    /** Where version.json is read; the setting incy.update.url (env INCY_UPDATE_URL) points it elsewhere. */
    private val updateUrl: String
        get() = System.getProperty("incy.update.url") ?: System.getenv("INCY_UPDATE_URL") ?: "https://backend.example/version.json"

    fun consumeUpdate() {
        dismissedVersion = mutableState.value?.version
        mutableState.value = null
    }

    fun openDownloadPage() {
        mutableState.value?.downloadUrl?.let { url ->
            try {
                java.awt.Desktop.getDesktop().browse(java.net.URI(url))
            } catch (_: Exception) {}
            // The offer is cleared even when the browser could not be opened, because the
            // exception above is swallowed.
            mutableState.value = null
        }
    }

    private fun getAppVersion(): String {
        // Primary: jpackage system property
        val sysProp = System.getProperty("jpackage.app-version")
        if (sysProp != null) return sysProp
        // Fallback: Package.getImplementationVersion
        val pkgVersion = UpdateChecker::class.java.`package`?.implementationVersion
        if (pkgVersion != null) return pkgVersion
        // A fixed default is used when neither the packaging property nor the jar manifest
        // supplies a version.
        return "3.8.8"
    }

    /** Select the correct download URL from parsed version.json based on platform. Returns null if no match. */
    private fun selectDownloadUrl(json: JSONObject): String? {
        val isArm = PlatformInfo.isArm64()
        val url = when {
            PlatformInfo.isWindows() -> {
                val win = json.optJSONObject("windows") ?: return null
                if (isArm) win.optString("arm64") else win.optString("x64")
            }
            PlatformInfo.isMac() -> {
                val mac = json.optJSONObject("macos") ?: return null
                if (isArm) mac.optString("arm64") else mac.optString("intel")
            }
            else -> {
                val linux = json.optJSONObject("linux") ?: return null
                // Arch Linux is detected only by the presence of these files.
                val isArch = java.io.File("/etc/arch-release").exists()
                    || java.io.File("/usr/bin/pacman").exists()
                if (isArch && !isArm) {
                    // On x64 Arch a missing x64_arch entry falls back to x64_deb; ARM Linux always
                    // uses arm64_deb, Arch or not.
                    linux.optString("x64_arch").ifEmpty { linux.optString("x64_deb") }
                } else if (isArm) {
                    linux.optString("arm64_deb")
                } else {
                    linux.optString("x64_deb")
                }
            }
        }
        // A missing platform key yields an empty string, which becomes null here, so
        // checkForUpdates makes no offer.
        return url.takeIf { it.isNotEmpty() }
    }
}

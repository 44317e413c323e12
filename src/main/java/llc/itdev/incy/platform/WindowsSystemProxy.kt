/*
 * Points the current user's Windows system proxy at a local port and later puts the user's own
 * settings back, by running the reg command-line tool against the Internet Settings key. enable()
 * first writes a JSON snapshot of ProxyEnable, ProxyServer, ProxyOverride and AutoConfigURL to the
 * cache directory, unless a snapshot already exists, and then writes the new values. disable() and
 * restoreOnStartupIfStale() replay that snapshot and delete the file. The file on disk is the
 * shared state: while it exists, a proxy set by enable() is still in place. Each public operation
 * ends with notifyProxyChange so running programs pick up the new values.
 */
package llc.itdev.incy.platform

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Windows system proxy controller via Registry
 * Path: HKCU\Software\Microsoft\Windows\CurrentVersion\Internet Settings
 *
 * Before modifying: snapshot the user's existing proxy config to disk so
 * disable() can restore it (instead of wiping their previous settings).
 * Also recovers from a previous crash: if the disk snapshot still exists
 * at startup, restore from it.
 */
object WindowsSystemProxy : ProxyController {

    private const val REG_PATH = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"

    /**
     * Resolved lazily, so the cache directory is only looked up and created on first use; creating
     * the parent lets saveSnapshot write without creating folders itself.
     */
    private val snapshotFile: File by lazy {
        AppPaths.cacheDir.resolve("win_proxy_snapshot.json").also {
            it.parentFile?.mkdirs()
        }
    }

    /**
     * The snapshot is taken only when no file exists, so a second enable keeps the user's original
     * settings instead of saving this object's own proxy values over them. Any exception is
     * printed and swallowed, so callers never see a failure.
     */
    override fun enable(mixedPort: Int, customBypass: String) {
        try {
            if (!snapshotFile.exists()) {
                saveSnapshot()
            }

            val proxyServer = "127.0.0.1:$mixedPort"
            regAdd("ProxyEnable", "REG_DWORD", "1")
            regAdd("ProxyServer", "REG_SZ", proxyServer)
            // Built-in local/private ranges followed by the user's entries, de-duplicated
            val builtinBypass = "localhost;127.*;10.*;172.16.*;172.17.*;172.18.*;172.19.*;" +
                "172.20.*;172.21.*;172.22.*;172.23.*;172.24.*;172.25.*;172.26.*;" +
                "172.27.*;172.28.*;172.29.*;172.30.*;172.31.*;192.168.*;<local>"
            // Semicolons, commas and line breaks all separate entries, and blanks are dropped, so
            // "a.com, b.com;;\nc.com" becomes [a.com, b.com, c.com].
            val userBypass = customBypass
                .split(';', ',', '\n', '\r')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            // Built-in entries come first and distinct keeps the first occurrence, so a user entry
            // such as localhost that repeats a built-in one is dropped and the built-in order is
            // kept.
            val overrideList = (builtinBypass.split(';') + userBypass)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .joinToString(";")
            regAdd("ProxyOverride", "REG_SZ", overrideList)
            // Delete any PAC URL
            regDelete("AutoConfigURL")
            // Runs once, after every value is written, so the change is announced with the final
            // settings.
            notifyProxyChange()
        } catch (e: Exception) {
            System.err.println("[WindowsSystemProxy] Failed to enable: ${e.message}")
        }
    }

    /**
     * With a snapshot, the user's earlier values are written back; without one, the proxy is
     * switched off and its server and override values deleted, while AutoConfigURL is left as it
     * is.
     */
    override fun disable() {
        try {
            if (snapshotFile.exists()) {
                restoreSnapshot()
                // Reached only if restoreSnapshot did not throw, so a failed registry write keeps
                // the file for restoreOnStartupIfStale. A snapshot that cannot be parsed writes
                // nothing but is still deleted here.
                snapshotFile.delete()
            } else {
                regAdd("ProxyEnable", "REG_DWORD", "0")
                regDelete("ProxyServer")
                regDelete("ProxyOverride")
            }
            notifyProxyChange()
        } catch (e: Exception) {
            System.err.println("[WindowsSystemProxy] Failed to disable: ${e.message}")
        }
    }

    /**
     * If we crashed after enabling the proxy, the snapshot file still
     * exists at startup  -  restore it to clean up.
     */
    fun restoreOnStartupIfStale() {
        // Returns before touching the snapshot file on other platforms, so callers need not check
        // the platform themselves.
        if (!llc.itdev.incy.platform.PlatformInfo.isWindows) return
        if (!snapshotFile.exists()) return
        try {
            System.err.println("[WindowsSystemProxy] Stale snapshot found \u2014 restoring user proxy after previous crash")
            restoreSnapshot()
            snapshotFile.delete()
            notifyProxyChange()
        } catch (e: Exception) {
            System.err.println("[WindowsSystemProxy] restoreOnStartupIfStale failed: ${e.message}")
        }
    }

    /**
     * Holds the four registry values; a null string means the value was missing or empty when
     * saved, and restoreSnapshot deletes such a value instead of writing an empty one.
     */
    private data class ProxyState(
        val proxyEnable: Int,
        val proxyServer: String?,
        val proxyOverride: String?,
        val autoConfigURL: String?
    ) {
        /**
         * proxyEnable is always written as a number and each string only when non-null, so
         * ProxyState(1, "host:8080", null, null) becomes
         * {"proxyEnable":1,"proxyServer":"host:8080"}.
         */
        fun toJson(): String {
            val sb = StringBuilder()
            sb.append("{")
            sb.append("\"proxyEnable\":").append(proxyEnable)
            if (proxyServer != null) sb.append(",\"proxyServer\":\"").append(escapeJson(proxyServer)).append("\"")
            if (proxyOverride != null) sb.append(",\"proxyOverride\":\"").append(escapeJson(proxyOverride)).append("\"")
            if (autoConfigURL != null) sb.append(",\"autoConfigURL\":\"").append(escapeJson(autoConfigURL)).append("\"")
            sb.append("}")
            return sb.toString()
        }

        /**
         * Backslashes are escaped before quotes, so the backslashes added in front of quotes are
         * not doubled again.
         */
        private fun escapeJson(s: String?): String? =
            s?.replace("\\", "\\\\")?.replace("\"", "\\\"")

        companion object {
            // Reads only the fields toJson writes, using regexes instead of a JSON parser. A
            // missing proxyEnable reads as 0 and a missing string as null, and any exception gives
            // null, which makes restoreSnapshot skip the restore.
            fun fromJson(json: String): ProxyState? {
                return try {
                    val enable = Regex("\"proxyEnable\"\\s*:\\s*(\\d+)").find(json)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    fun extractString(key: String): String? {
                        // The captured group accepts backslash-escaped characters, so an escaped
                        // quote does not end the match; the two replacements then reverse
                        // escapeJson.
                        val pattern = Regex("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                        return pattern.find(json)?.groupValues?.get(1)
                            ?.replace("\\\"", "\"")?.replace("\\\\", "\\")
                    }
                    ProxyState(
                        proxyEnable = enable,
                        proxyServer = extractString("proxyServer"),
                        proxyOverride = extractString("proxyOverride"),
                        autoConfigURL = extractString("autoConfigURL")
                    )
                } catch (e: Exception) {
                    System.err.println("[WindowsSystemProxy] snapshot parse failed: ${e.message}")
                    null
                }
            }
        }
    }

    private fun saveSnapshot() {
        // A missing ProxyEnable is stored as 0, so a later restore writes an explicit 0 instead of
        // deleting the value.
        val state = ProxyState(
            proxyEnable = regQueryDword("ProxyEnable") ?: 0,
            proxyServer = regQueryString("ProxyServer"),
            proxyOverride = regQueryString("ProxyOverride"),
            autoConfigURL = regQueryString("AutoConfigURL")
        )
        snapshotFile.writeText(state.toJson())
        System.err.println("[WindowsSystemProxy] Saved proxy snapshot: $state")
    }

    private fun restoreSnapshot() {
        val state = ProxyState.fromJson(snapshotFile.readText()) ?: return
        // Each string value is either written back or deleted, so values the user did not have
        // before enable, such as the ProxyServer it set, are removed.
        regAdd("ProxyEnable", "REG_DWORD", state.proxyEnable.toString())
        if (state.proxyServer != null) regAdd("ProxyServer", "REG_SZ", state.proxyServer)
        else regDelete("ProxyServer")
        if (state.proxyOverride != null) regAdd("ProxyOverride", "REG_SZ", state.proxyOverride)
        else regDelete("ProxyOverride")
        if (state.autoConfigURL != null) regAdd("AutoConfigURL", "REG_SZ", state.autoConfigURL)
        else regDelete("AutoConfigURL")
        System.err.println("[WindowsSystemProxy] Restored proxy snapshot: $state")
    }

    /**
     * /f overwrites an existing value without a prompt, and merged output lets the failure text be
     * read from one stream. Errors when starting the process are not caught here and reach the
     * caller's try block.
     */
    private fun regAdd(name: String, type: String, value: String) {
        val process = ProcessBuilder(
            "reg", "add", REG_PATH,
            "/v", name,
            "/t", type,
            "/d", value,
            "/f"
        ).redirectErrorStream(true).start()

        process.waitFor(5, TimeUnit.SECONDS)
        if (process.exitValue() != 0) {
            val text = process.inputStream.bufferedReader().readText()
            System.err.println("[WindowsSystemProxy] reg add $name failed: $text")
        }
    }

    /**
     * Errors and exit codes are ignored, so callers can delete a value whether or not it exists,
     * as with AutoConfigURL when no PAC URL was set.
     */
    private fun regDelete(name: String) {
        try {
            val process = ProcessBuilder(
                "reg", "delete", REG_PATH,
                "/v", name,
                "/f"
            ).redirectErrorStream(true).start()

            process.waitFor(5, TimeUnit.SECONDS)
        } catch (_: Exception) {}
    }

    /**
     * Query a REG_SZ value and return its string. Returns `null` when
     * the value is missing, `reg query` exits nonzero, or the value is empty.
     */
    private fun regQueryString(name: String): String? {
        try {
            val process = ProcessBuilder(
                "reg", "query", REG_PATH, "/v", name
            ).redirectErrorStream(true).start()
            process.waitFor(5, TimeUnit.SECONDS)
            if (process.exitValue() != 0) return null
            val output = process.inputStream.bufferedReader().readText()
            for (line in output.lines()) {
                val trimmed = line.trim()
                val typeIdx = trimmed.indexOf("REG_SZ", ignoreCase = true)
                if (trimmed.startsWith(name, ignoreCase = true) && typeIdx >= 0) {
                    // Take everything after the REG_SZ token and strip spaces.
                    val afterType = trimmed.substring(typeIdx + "REG_SZ".length).trim()
                    if (afterType.isNotEmpty()) return afterType
                }
            }
        } catch (_: Exception) {}
        return null
    }

    /**
     * Parses like regQueryString, but the data after REG_DWORD is hexadecimal.
     */
    private fun regQueryDword(name: String): Int? {
        try {
            val process = ProcessBuilder(
                "reg", "query", REG_PATH, "/v", name
            ).redirectErrorStream(true).start()
            process.waitFor(5, TimeUnit.SECONDS)
            if (process.exitValue() != 0) return null
            val output = process.inputStream.bufferedReader().readText()
            for (line in output.lines()) {
                val trimmed = line.trim()
                val typeIdx = trimmed.indexOf("REG_DWORD", ignoreCase = true)
                if (trimmed.startsWith(name, ignoreCase = true) && typeIdx >= 0) {
                    val valueStr = trimmed.substring(typeIdx + "REG_DWORD".length).trim()
                    // reg query prints DWORD data with a 0x prefix, so 0x00000001 parses to 1;
                    // data that is not hex gives null.
                    return valueStr.removePrefix("0x").toIntOrNull(16)
                }
            }
        } catch (_: Exception) {}
        return null
    }

    /**
     * Notify Windows that proxy settings changed.
     *
     * Tries the native notification via [WindowsNative] first and falls
     * back to `rundll32 wininet` if the native call fails.
     */
    private fun notifyProxyChange() {
        // Returns at once when the native call reports success; otherwise both rundll32 commands
        // run in order. Unlike the reg calls, these waits have no timeout.
        if (WindowsNative.notifyProxyChanged()) return
        System.err.println("[WindowsSystemProxy] notifyProxyChange: InternetSetOption failed, falling back to rundll32")
        try {
            ProcessBuilder("rundll32.exe", "wininet.dll,InternetSetOption", "0", "39", "0", "0")
                .redirectErrorStream(true)
                .start()
                .waitFor()
            ProcessBuilder("rundll32.exe", "wininet.dll,InternetSetOption", "0", "37", "0", "0")
                .redirectErrorStream(true)
                .start()
                .waitFor()
        } catch (e: Exception) {
            System.err.println("[WindowsSystemProxy] rundll32 fallback failed: ${e.message}")
        }
    }
}

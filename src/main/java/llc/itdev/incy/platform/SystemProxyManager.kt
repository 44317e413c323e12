package llc.itdev.incy.platform

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * macOS system-level proxy manager via `networksetup`.
 *
 * Points the web, secure web and SOCKS proxies of every listed network
 * service at incy's mixed proxy on 127.0.0.1. If direct `networksetup`
 * fails, the same script is run through
 * `osascript ... with administrator privileges`.
 *
 * This is NOT equivalent to a TUN/VPN — it only routes traffic from
 * applications that explicitly honour the macOS system proxy settings
 * (SOCKS/HTTP).
 *
 * Every command (networksetup, bash, osascript) is started through [start], with stderr merged
 * into its output.
 */
class SystemProxyManager(
    private val start: (List<String>) -> Process = { ProcessBuilder(it).redirectErrorStream(true).start() },
) : ProxyController {

    /**
     * Failures are logged and swallowed, so callers get no signal; when no service can be listed
     * this falls back to configuring one detected service.
     */
    override fun enable(mixedPort: Int, customBypass: String) {
        try {
            val services = listAllNetworkServices()
            if (services.isEmpty()) {
                System.err.println("[MacSystemProxy] No network services found, falling back to active service detection")
                enableLegacy(mixedPort)
                return
            }

            // Build a single script that configures ALL services.
            val script = buildString {
                // Each service gets host and port set before its state is switched on, six
                // commands per service, all in one script so one privilege prompt covers every
                // service.
                for (svc in services) {
                    append("networksetup -setwebproxy '$svc' 127.0.0.1 $mixedPort").appendLine()
                    append("networksetup -setsecurewebproxy '$svc' 127.0.0.1 $mixedPort").appendLine()
                    append("networksetup -setsocksfirewallproxy '$svc' 127.0.0.1 $mixedPort").appendLine()
                    append("networksetup -setwebproxystate '$svc' on").appendLine()
                    append("networksetup -setsecurewebproxystate '$svc' on").appendLine()
                    append("networksetup -setsocksfirewallproxystate '$svc' on").appendLine()
                }
            }

            // Try direct first.
            val ok = runScript(script, services.first())
            if (ok) return

            // Direct failed → run the full script again with admin privileges.
            System.err.println("[MacSystemProxy] Direct networksetup failed, trying with admin privileges...")
            runWithAdmin(script)
        } catch (e: Exception) {
            System.err.println("[MacSystemProxy] Failed to enable: ${e.message}")
        }
    }

    /**
     * Mirrors enable but only switches states off; host and port values stay stored on each
     * service.
     */
    override fun disable() {
        try {
            val services = listAllNetworkServices()
            if (services.isEmpty()) {
                disableLegacy()
                return
            }

            val script = buildString {
                for (svc in services) {
                    append("networksetup -setwebproxystate '$svc' off").appendLine()
                    append("networksetup -setsecurewebproxystate '$svc' off").appendLine()
                    append("networksetup -setsocksfirewallproxystate '$svc' off").appendLine()
                }
            }

            val process = start(listOf("bash", "-c", script))
            process.inputStream.bufferedReader().readText()
            // The wait is bounded, but exitValue throws if the script is still running after 10
            // seconds; the catch below then logs it and no admin retry happens.
            process.waitFor(10, TimeUnit.SECONDS)

            if (process.exitValue() == 0) return

            // Direct failed → admin password dialog.
            System.err.println("[MacSystemProxy] Direct disable failed, trying with admin...")
            runWithAdmin(script)
        } catch (e: Exception) {
            System.err.println("[MacSystemProxy] Failed to disable: ${e.message}")
        }
    }

    // ---- internal helpers ------------------------------------------------

    /** List every enabled (non-disabled) network service name. */
    private fun listAllNetworkServices(): List<String> {
        return try {
            val process = start(listOf("networksetup", "-listallnetworkservices"))
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(5, TimeUnit.SECONDS)
            // The first line only explains the asterisk and names no service. Drops blank lines,
            // asterisk-prefixed (disabled) entries, any line with a colon, and a service named incy
            // in any case. Names are used verbatim inside single quotes in the scripts, so a name
            // containing a single quote breaks that line.
            output.lines().drop(1)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .filter { !it.startsWith("*") }          // skip disabled
                .filter { !it.contains(":") }
                .filter { !it.equals("incy", ignoreCase = true) }
        } catch (e: Exception) {
            System.err.println("[MacSystemProxy] listAllNetworkServices failed: ${e.message}")
            emptyList()
        }
    }

    /** Legacy single-service configuration (fallback). */
    private fun enableLegacy(mixedPort: Int) {
        // With no match this assumes a service called Wi-Fi, which may not exist on the machine.
        val activeService = detectActiveService() ?: "Wi-Fi"
        val script = buildString {
            append("networksetup -setwebproxy '$activeService' 127.0.0.1 $mixedPort").appendLine()
            append("networksetup -setsecurewebproxy '$activeService' 127.0.0.1 $mixedPort").appendLine()
            append("networksetup -setsocksfirewallproxy '$activeService' 127.0.0.1 $mixedPort").appendLine()
            append("networksetup -setwebproxystate '$activeService' on").appendLine()
            append("networksetup -setsecurewebproxystate '$activeService' on").appendLine()
            append("networksetup -setsocksfirewallproxystate '$activeService' on").appendLine()
        }
        // Verification reads back the same single service the script touched.
        if (!runScript(script, activeService)) runWithAdmin(script)
    }

    private fun disableLegacy() {
        // Unlike the enable path, this goes straight to the privileged run without trying a direct
        // run first.
        val activeService = detectActiveService() ?: "Wi-Fi"
        val script = buildString {
            append("networksetup -setwebproxystate '$activeService' off").appendLine()
            append("networksetup -setsecurewebproxystate '$activeService' off").appendLine()
            append("networksetup -setsocksfirewallproxystate '$activeService' off").appendLine()
        }
        runWithAdmin(script)
    }

    /** Detect the current active network service (best effort). */
    private fun detectActiveService(): String? {
        return try {
            val process = start(listOf("networksetup", "-listnetworkserviceorder"))
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(5, TimeUnit.SECONDS)
            // Matches numbered lines such as "(1) Wi-Fi", capturing the name after the number.
            val serviceRegex = Regex("\\(\\d+\\)\\s+(.+)")
            for (m in serviceRegex.findAll(output)) {
                val name = m.groupValues[1].trim()
                // Only these three fixed names are considered, in service-order priority; the
                // first one whose info reports an IP address other than none wins.
                if (name == "Ethernet" || name == "USB 10/100/1000 LAN" || name == "Wi-Fi") {
                    val infoProcess = start(listOf("networksetup", "-getinfo", name))
                    val info = infoProcess.inputStream.bufferedReader().readText()
                    infoProcess.waitFor(5, TimeUnit.SECONDS)
                    if (info.contains("IP address:") && !info.contains("IP address: none")) {
                        return name
                    }
                }
            }
            null
        } catch (e: Exception) { null }
    }

    /**
     * Run a bash script and verify it succeeded.
     * Returns true if exit code=0 AND verification read-back passes.
     */
    private fun runScript(script: String, verifyService: String): Boolean {
        // Returns false on a non-zero exit, a failed read-back, or any exception, including
        // exitValue being called on a process still running after the 10-second wait.
        return try {
            val p = start(listOf("bash", "-c", script))
            val output = p.inputStream.bufferedReader().readText()
            p.waitFor(10, TimeUnit.SECONDS)
            val code = p.exitValue()
            if (code != 0) {
                System.err.println("[MacSystemProxy] Script failed (exit $code): $output")
                return false
            }
            // Verify on the service we care about
            val v = start(listOf("networksetup", "-getwebproxy", verifyService))
            val check = v.inputStream.bufferedReader().readText()
            v.waitFor(5, TimeUnit.SECONDS)
            // Proves only the web proxy is enabled; the secure web and SOCKS settings are not read
            // back.
            check.contains("Enabled: Yes")
        } catch (e: Exception) {
            System.err.println("[MacSystemProxy] runScript exception: ${e.message}")
            false
        }
    }

    /**
     * Run a bash script with macOS admin privileges via
     * `osascript ... with administrator privileges`.
     *
     * Shows a native password dialog.
     *
     * A 120-second timeout prevents the pipe from blocking forever if the
     * password dialog is dismissed or not visible. If the timeout fires,
     * the process is destroyed and an error is logged.
     */
    private fun runWithAdmin(script: String) {
        try {
            // Backslashes must be escaped before quotes, otherwise the backslashes added for
            // quotes would be doubled. Escaping makes the script a valid AppleScript string
            // literal; newlines pass through unchanged.
            val escaped = script
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
            val process = start(listOf(
                "osascript", "-e",
                "do shell script \"$escaped\" with administrator privileges"
            ))

            // Read output in a separate future so we don't block on
            // process.waitFor() while also reading the pipe.
            val outputFuture = CompletableFuture.supplyAsync {
                try { process.inputStream.bufferedReader().readText() } catch (e: Exception) { "" }
            }

            // Blocks up to 120 seconds while the password dialog is open; the pipe is drained
            // concurrently so a full output buffer cannot stall the process.
            val completedInTime = process.waitFor(120, TimeUnit.SECONDS)
            val output = if (completedInTime) {
                // Reader gets 3 more seconds after exit; a late or failed read yields empty output
                // rather than an error.
                try { outputFuture.get(3, TimeUnit.SECONDS) } catch (e: Exception) { "" }
            } else {
                process.destroyForcibly()
                System.err.println("[MacSystemProxy] Admin script timed out after 120s (user did not dismiss password dialog)")
                return
            }

            if (process.exitValue() != 0) {
                System.err.println("[MacSystemProxy] Admin script failed: $output")
            }
        } catch (e: Exception) {
            System.err.println("[MacSystemProxy] runWithAdmin exception: ${e.message}")
        }
    }
}

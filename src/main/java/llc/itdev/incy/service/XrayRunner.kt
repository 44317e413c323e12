package llc.itdev.incy.service

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.CoreController
import llc.itdev.incy.platform.ElevationChecker
import llc.itdev.incy.platform.PlatformInfo
import org.json.JSONObject

/**
 * Manages the xray-core TUN process through the privileged incy-helper,
 * including cleanup of routes and DNS. Also provides standalone VPN support.
 */
object XrayRunner {

    /** The object itself, for callers that reach it as an instance. */
    val instance: XrayRunner get() = this

    // File paths for runtime diagnostics and crash recovery
    val xrayLogFile: File get() = File("/var/tmp/incy-xray/xray.log")
    private val configFile: File get() = File("/var/tmp/incy-xray/config.json")
    val pidFile: File get() = File("/var/tmp/incy-xray/pid")

    // Saved on start so stop() can clean up routing/DNS correctly
    @Volatile
    var tunDevice: String? = null
    @Volatile
    var serverIp: String? = null
        private set
    @Volatile
    var gateway: String? = null
        private set
    @Volatile
    private var dnsServer: String? = null
    @Volatile
    var extraRoutes: List<String> = emptyList()
        private set
    // True while DNS is handed to the tunnel.
    @Volatile
    var ready = false

    init {
        // Clean up TUN/routes/DNS on JVM shutdown, when a tunnel is up: otherwise there is
        // nothing to undo and no reason to ask for root rights.
        val hook = Thread {
            try {
                if (tunDevice != null) cleanupNetwork()
            } catch (_: Throwable) {
                // 退出期忽略
            }
        }
        // A non-daemon hook so cleanup can finish its helper calls before the JVM halts; failures
        // are swallowed because nothing can report them during exit.
        hook.isDaemon = false
        hook.name = "incy-xray-cleanup"
        Runtime.getRuntime().addShutdownHook(hook)
    }

    private val helperPath = "/usr/lib/incy/incy-helper-linux.sh"
    private val polkitPolicyPath = "/usr/share/polkit-1/actions/cc.incy.vpn.policy"
    @Volatile
    private var policyInstallAttempted = false

    // Fixed public DNS servers; routed around the tunnel by default so xray's own DNS queries to
    // them do not loop back into it.
    private val publicDnsServers = listOf(
        "8.8.8.8",   // Google
        "8.8.4.4",   // Google secondary
        "1.1.1.1",   // Cloudflare
        "1.0.0.1",   // Cloudflare secondary
        "9.9.9.9",   // Quad9
        "9.9.9.10"   // Quad9 secondary
    )

    // Restores DNS and routes and stops the xray TUN process
    fun cleanupNetwork() {
        if (!PlatformInfo.isMac() && !PlatformInfo.isLinux()) return
        try {
            // Restore DNS first.
            if (PlatformInfo.isMac()) {
                runHelperProcess(listOf("sudo", "-n", "/usr/local/bin/incy-helper", "dns-restore"))
            } else if (PlatformInfo.isLinux()) {
                val helper = resolveHelper()
                if (helper != null) {
                    val cmd = mutableListOf("pkexec", "--disable-internal-agent", helper.absolutePath, "dns-restore")
                    val dev = tunDevice
                    if (dev != null) cmd.add(dev)
                    runHelperProcess(cmd)
                }
            }
            // Cleared after DNS restore so state no longer reports ready once DNS has been handed
            // back, even if route removal or stopping fails.
            ready = false

            // Remove the routes added on start.
            val gw = gateway
            val srv = serverIp
            val dev = tunDevice
            if (PlatformInfo.isMac() && dev != null && gw != null) {
                // An empty string keeps the argument position when the server address was not
                // resolved, so extra routes still land after it.
                val cmd = mutableListOf("sudo", "-n", "/usr/local/bin/incy-helper", "route-cleanup", dev, gw, srv ?: "")
                cmd.addAll(extraRoutes)
                runHelperProcess(cmd)
            }

            if (PlatformInfo.isMac()) {
                runHelperProcess(listOf("sudo", "-n", "/usr/local/bin/incy-helper", "stop-xray-tun", pidFile.absolutePath))
            } else if (PlatformInfo.isLinux()) {
                // Without a helper or escalator the Linux teardown is skipped, but the return
                // still jumps past the state reset below, so saved routing state is kept.
                val helper = resolveHelper() ?: return
                val escalator = ElevationChecker.resolveLinuxEscalator() ?: return
                val dev = tunDevice ?: CoreController.TUN_DEVICE
                val cmd = escalator + listOf(helper.absolutePath, "teardown", dev, "8888", "100", pidFile.absolutePath)
                runHelperProcess(cmd)
            }
        } catch (_: Throwable) { /* 忽略 */ }
        tunDevice = null
        serverIp = null
        gateway = null
        dnsServer = null
        extraRoutes = emptyList()
    }

    /**
     * Starts xray in TUN mode through the helper and records the
     * routing state needed for cleanup. Returns the interface name the helper reported; any
     * exception, including a failed route setup, comes back as a failed Result.
     * [config] is the xray config JSON with its tun inbound; [profileId] names it in the log.
     */
    suspend fun startTunnel(
        profileId: String,
        config: String,
        targetRoutes: List<String> = emptyList(),
        captureSystemDns: Boolean = false
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            if (PlatformInfo.isMac()) {
                // On macOS a failed prepare aborts the start before any file or helper work is done.
                MacHelperInstaller.installHelper().exceptionOrNull()?.let { throw it }
            }

            val dir = File("/var/tmp/incy-xray")
            dir.mkdirs()
            File(dir, "geo").mkdirs()

            val routedConfig = ProxyChainRewriter.rewriteProxySettings(config)
            // Only the first outbound's first vnext address is read; any other config shape yields
            // null and no server route is pinned.
            val serverHost = runCatching {
                JSONObject(config).optJSONArray("outbounds")?.optJSONObject(0)
                    ?.optJSONObject("settings")?.optJSONArray("vnext")?.optJSONObject(0)
                    ?.optString("address")
            }.getOrNull()

            val bypass = if (PlatformInfo.isMac()) {
                EndpointBypass.resolve(routedConfig, serverHost)
            } else {
                EndpointBypass.Prepared(
                    config = routedConfig,
                    serverIp = null,
                    pinned = false,
                )
            }

            // The pinned endpoint's IP wins; otherwise the server is resolved by name, and a null
            // result passes an empty string to the helper.
            val srv = bypass.serverIp ?: resolveHost(serverHost)
            serverIp = srv
            if (PlatformInfo.isMac()) {
                AppLogger.instance.info(
                    "XrayHelper",
                    "Reality bootstrap: endpointPinned=${bypass.pinned}, bypassResolved=${srv != null}",
                )
            }

            val patchedConfig = patchLogConfig(bypass.config, dir)

            configFile.writeText(patchedConfig)
            // A stale pid file is removed before start, so the pid written by this start is the one
            // stop-xray-tun reads.
            pidFile.delete()
            AppLogger.instance.clearLog()

            copyGeoAssets(File(dir, "geo"))

            val xrayBin = findXrayBinary() ?: throw Exception("xray binary not found")
            // Execute permission for all users, not just the owner, so the helper can run the binary.
            xrayBin.setExecutable(true, false)

            val physGateway = if (PlatformInfo.isMac()) getDefaultGateway() else null
            val physInterface = if (PlatformInfo.isMac()) getDefaultInterface() else null

            gateway = physGateway
            // Extra routes are kept for cleanup on stop; duplicates are removed so route setup
            // never receives the same route twice.
            extraRoutes = (publicDnsServers + targetRoutes
                .filter { it.contains(".") && !it.startsWith("geoip:") && !it.startsWith("geosite:") })
                .distinct()

            val startArgs = mutableListOf(
                "start-xray-tun",
                xrayBin.absolutePath,
                configFile.absolutePath,
                pidFile.absolutePath,
            )
            if (PlatformInfo.isLinux()) {
                // On Linux the helper is told which device name to create (that same name is
                // accepted back when parsing its output) and sets up routes and DNS in the same
                // call, so one auth prompt does it all. The gateway and default device go empty:
                // the helper looks up the physical next hop itself.
                val dev = CoreController.TUN_DEVICE
                val dns = if (captureSystemDns) "198.18.0.2" else ""
                dnsServer = dns
                startArgs += listOf(dev, "", srv ?: "", "", dns) + extraRoutes
            } else {
                startArgs += listOf(xrayLogFile.absolutePath, File(dir, "geo").absolutePath)
            }

            val startOut = runHelper(startArgs).getOrThrow()

            // The helper prints the attached interface name; skip blank and purely numeric lines (e.g. a pid).
            val tunIface = startOut.lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.all(Char::isDigit) }
                .firstOrNull { it == (if (PlatformInfo.isLinux()) CoreController.TUN_DEVICE else null) || it.startsWith("utun") || it.startsWith("tun") || it.startsWith("wwan") }
                ?: run {
                    // The started xray is stopped first, as when route setup fails below.
                    runCatching { runHelper(listOf("stop-xray-tun", pidFile.absolutePath)) }
                    throw Exception(
                    "helper start-xray-tun: no tun device reported. " +
                            "helper stdout: '${startOut.take(200)}'. " +
                            "log: ${if (xrayLogFile.exists()) xrayLogFile.readText().takeLast(500) else ""}",
                    )
                }
            tunDevice = tunIface
            AppLogger.instance.info(
                "XrayHelper",
                "xray TUN attached to $tunIface " +
                "(gw=$physGateway phys=$physInterface server=$srv profile=$profileId)",
            )

            // Without a physical gateway, macOS skips route setup and the tunnel comes up without
            // bypass routes.
            if (PlatformInfo.isMac() && !physGateway.isNullOrBlank()) {
                val routeSetupArgs = mutableListOf("route-setup", srv ?: "", physGateway, tunIface) + extraRoutes
                runHelper(routeSetupArgs).onFailure {
                    // Route setup failing would leave a tunnel with no routes, so xray is stopped
                    // first; a stop failure is ignored so the original error is rethrown.
                    runCatching { runHelper(listOf("stop-xray-tun", pidFile.absolutePath)) }
                    throw it
                }
            } else if (PlatformInfo.isLinux()) {
                // ready (DNS handed over) is set only after the start call set up routes and DNS.
                if (captureSystemDns) ready = true
            }

            // A failing dns-set is only logged; the tunnel itself stays up.
            if (captureSystemDns && !PlatformInfo.isLinux()) {
                val dnsSetResult = runCatching {
                    runHelper(listOf("dns-set", "198.18.0.2")).getOrThrow()
                }
                if (dnsSetResult.isSuccess) ready = true
                dnsSetResult.onFailure {
                    AppLogger.instance.warn("XrayHelper", "dns-set failed: ${it.message}")
                }
            }
            tunIface
        }
    }

    /** Tears the helper-started tunnel down: DNS, routes, the xray process and the device. */
    suspend fun killXray(): Result<Unit> = withContext(Dispatchers.IO) { with(TunnelTeardown()) { run() } }

    /** Execute helper binary with privilege escalation. */
    suspend fun runHelper(args: List<String>): Result<String> = withContext(Dispatchers.IO) {
        with(HelperRunner(args)) { run() }
    }

    suspend fun stop(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { cleanupNetwork() }
    }

    fun resolveHelper(): File? {
        val sys = File(helperPath)
        // An installed or freshly updated system helper is preferred; the bundled copy is used
        // directly only when installing is not possible.
        val installed = ensureHelperInstalled()
        if (installed != null) return installed
        if (sys.exists()) return sys
        val bundled = File(AppPaths.binDir, "incy-helper-linux.sh")
        if (bundled.exists()) return bundled
        return null
    }

    // Install the Linux helper to /usr/lib/incy/ if it's missing or outdated.
    // Uses the Linux privilege escalator for root access. Returns the helper file or null.
    private fun ensureHelperInstalled(): File? {
        val sys = File(helperPath)
        val sysPolicy = File(polkitPolicyPath)
        val bundled = File(AppPaths.binDir, "incy-helper-linux.sh").takeIf { it.isFile }
            ?: return if (sys.isFile) sys else null
        // Byte comparison with the bundled copy decides staleness; a read failure counts as
        // outdated so the install is retried.
        val needsUpdate = !sys.isFile || !runCatching { sys.readBytes().contentEquals(bundled.readBytes()) }.getOrDefault(false)

        // Both the current helper and the polkit policy must be present to skip the install; a
        // missing policy alone triggers a reinstall.
        if (!needsUpdate && sysPolicy.exists()) return sys
        // The install is tried at most once per run, so a declined or failed prompt does not
        // reappear on every start or stop; later calls fall back to whatever helper already
        // exists.
        if (policyInstallAttempted) return if (sys.exists()) sys else null
        policyInstallAttempted = true

        val policy = File(AppPaths.binDir.parentFile, "cc.incy.vpn.policy")
        val escalator = ElevationChecker.resolveLinuxEscalator() ?: return null

        val install = buildString {
            // set -e aborts the script at the first failing step, so a nonzero exit means the
            // helper or policy may be only partly installed.
            append("set -e; ")
            append("mkdir -p /usr/lib/incy; ")
            // Single quotes inside the path are rewritten as '\'' so the path stays one shell word
            // inside the quoted sh -c script.
            append("cp '${bundled.absolutePath.replace("'", "'\\''")}' '$helperPath'; ")
            append("chown root:root '$helperPath'; ")
            append("chmod 0755 '$helperPath'; ")
            if (policy.exists()) {
                append("mkdir -p /usr/share/polkit-1/actions; ")
                append("cp '${policy.absolutePath.replace("'", "'\\''")}' '$polkitPolicyPath'; ")
                append("chown root:root '$polkitPolicyPath'; ")
                append("chmod 0644 '$polkitPolicyPath'; ")
            }
        }

        return runCatching {
            val process = ProcessBuilder(escalator + listOf("sh", "-c", install))
                .apply { environment()["PATH"] = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin" }
                .redirectErrorStream(true)
                .start()
            // The install runs under a 60-second cap so a hung escalator prompt cannot block
            // callers; on timeout the process is killed and no helper is returned.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return null
            }
            if (process.exitValue() == 0 && sys.exists()) sys else null
        }.getOrNull()
    }

    /**
     * Best-effort call for cleanup: output is not read, errors are ignored, and a process still
     * running after the timeout is killed.
     */
    private fun runHelperProcess(args: List<String>, timeoutSeconds: Long = 5) {
        try {
            val builder = ProcessBuilder(args)
            if (PlatformInfo.isLinux()) {
                builder.environment()["PATH"] = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
            }
            val process = builder.redirectErrorStream(true).start()
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly()
            }
        } catch (_: Throwable) {
        }
    }

    // Forces xray to write errors to <dir>/xray.log and disables the access log
    private fun patchLogConfig(configJson: String, dir: File): String {
        return try {
            val root = JSONObject(configJson)
            val log = root.optJSONObject("log") ?: JSONObject()
            val level = log.optString("loglevel", "")
            // A missing or "none" level is raised to warning so the log file actually receives
            // errors.
            if (level == "none" || level.isEmpty()) {
                log.put("loglevel", "warning")
            }
            log.put("error", File(dir, "xray.log").absolutePath)
            log.put("access", "none")
            root.put("log", log)
            root.toString()
        } catch (_: Throwable) {
            configJson
        }
    }

    private fun copyGeoAssets(dataDir: File) {
        val assetsDir = File(AppPaths.geoAssetsPath)
        listOf("geoip.dat", "geosite.dat").forEach { name ->
            val src = File(assetsDir, name)
            val dst = File(dataDir, name)

            when {
                !src.exists() -> {}
                // A copy is made when the target is missing, differs in size, or is older than the
                // source; a missing source leaves the target as is.
                !dst.exists() || dst.length() != src.length() || dst.lastModified() < src.lastModified() -> {
                    src.copyTo(dst, overwrite = true)
                }
                else -> {}
            }
        }
    }

    private fun findXrayBinary(): File? {
        val arch = System.getProperty("os.arch")?.lowercase().orEmpty()
        // Any os.arch containing "arm" counts as ARM, so 32-bit ARM is also given the arm64 build.
        val isArm = arch.contains("aarch64") || arch.contains("arm")

        if (PlatformInfo.isMac()) {
            val macName = if (isArm) "xray" else "xray-x64"
            val macDir = File(File(AppPaths.binDir, "macos"), macName)
            if (macDir.exists()) return macDir
            val flat = File(AppPaths.binDir, macName)
            if (flat.exists()) return flat
            val genericXray = File(AppPaths.binDir, "xray")
            if (genericXray.exists()) return genericXray
            return null
        }

        if (PlatformInfo.isLinux()) {
            val linuxArch = if (isArm) "linux-arm64" else "linux-x64"
            val linuxDir = File(File(AppPaths.binDir, linuxArch), "xray")
            return linuxDir.takeIf { it.exists() } ?: File(AppPaths.binDir, "xray").takeIf { it.exists() }
        }

        return File(AppPaths.binDir, "xray").takeIf { it.exists() }
    }

    /** Bring up standalone subnet VPN via helper */
    suspend fun startStandalone(
        proxyIp: String, proxyPort: Int, dnsPort: Int
    ): Result<String> { return runHelper(listOf("standalone-up", proxyIp, proxyPort.toString(), dnsPort.toString())) }

    /** Apply standalone subnet VPN via helper */
    suspend fun applyStandalone(
        serverIp: String, server6Ip: String, netIp: String, gatewayIp: String
    ): Result<String> { return runHelper(listOf("standalone-apply", serverIp, server6Ip, netIp, gatewayIp)) }

    /** Tear down standalone subnet VPN via helper */
    suspend fun stopStandalone(restoreIp: String): Result<String> { return runHelper(listOf("standalone-down", restoreIp)) }

    private fun resolveHost(value: String?): String? {
        if (value.isNullOrBlank()) return null
        // Dotted-quad input is returned without a lookup; other names go through DNS, and a lookup
        // failure yields null.
        if (value.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+"))) return value
        return try {
            java.net.InetAddress.getByName(value).hostAddress
        } catch (_: Exception) {
            null
        }
    }

    private fun getDefaultGateway(): String? {
        return try {
            val process = ProcessBuilder("route", "-n", "get", "default")
                .redirectErrorStream(true).start()
            // The exit status is not checked; after the 3-second wait whatever output exists is
            // parsed, and a missing gateway line yields null.
            process.waitFor(3, TimeUnit.SECONDS)
            val out = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), 8192).readText()
            out.lines().firstOrNull { it.trim().startsWith("gateway:") }
                ?.substringAfter(":")?.trim()
        } catch (_: Exception) { null }
    }

    private fun getDefaultInterface(): String {
        return try {
            val process = ProcessBuilder("route", "-n", "get", "default")
                .redirectErrorStream(true).start()
            process.waitFor(3, TimeUnit.SECONDS)
            val out = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), 8192).readText()
            val iface = out.lines().firstOrNull { it.trim().startsWith("interface:") }
                ?.substringAfter(":")?.trim()
            // A utun default interface means a tunnel already holds the default route, so en0 is
            // assumed as the physical interface; en0 is also the fallback on any error.
            if (iface.isNullOrBlank() || iface.startsWith("utun")) "en0" else iface
        } catch (_: Exception) {
            "en0"
        }
    }

}

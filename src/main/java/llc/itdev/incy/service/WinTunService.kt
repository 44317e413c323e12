package llc.itdev.incy.service

import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.CoreController
import llc.itdev.incy.platform.DnsCapture
import llc.itdev.incy.platform.ElevationChecker
import llc.itdev.incy.platform.PlatformInfo
import llc.itdev.incy.platform.WindowsAdapterEnum
import llc.itdev.incy.platform.WindowsDnsNative

/**
 * Windows tunnel: xray creates the wintun adapter itself.
 * This class only waits for xray's adapter to show up, adds the default-route
 * capture entries, and removes them on shutdown.
 */
class WinTunService : CoreController {

    @Volatile private var tunIfIndex: String? = null
    @Volatile private var routesInstalled = false
    @Volatile private var bypassAddress: String? = null

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val _running = MutableStateFlow(false)
    override val isRunning: StateFlow<Boolean> = _running.asStateFlow()

    override suspend fun start(
        socksPort: Int,
        serverAddress: String?,
        useFragmentation: Boolean,
        logLevel: String,
        socksUsername: String?,
        socksPassword: String?,
        preferredIPType: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Adding and deleting routes requires elevation, so this check comes before anything is
        // changed.
        if (!ElevationChecker.isElevated()) {
            return@withContext Result.failure(ElevationRequiredException())
        }

        try {
            // Wait up to 30s for xray to bring up the wintun adapter.
            val readyDeadline = System.currentTimeMillis() + 30_000
            // The adapter is polled every 300ms against the 30s deadline, which is about 100
            // lookups before giving up.
            while (System.currentTimeMillis() < readyDeadline) {
                val idx = findTunIfIndex()
                if (idx != null) { tunIfIndex = idx; break }
                delay(300)
            }

            // tunIfIndex is still null here only when the deadline passed without a match.
            val ifIndex = tunIfIndex ?: run {
                val tail = readRecentLog(20)
                val msg = buildString {
                    append("xray did not register the ${CoreController.TUN_DEVICE} wintun adapter within 30s. ")
                    append("Likely causes: not running as Administrator, wintun.dll missing from app folder, ")
                    append("Defender blocked the driver, or another VPN client holds the adapter name.")
                    if (tail.isNotBlank()) {
                        append("\n\nxray log tail:\n")
                        append(tail)
                    }
                }
                return@withContext Result.failure(Exception(msg))
            }
            AppLogger.info(TAG, "${CoreController.TUN_DEVICE} adapter ready, ifIndex=$ifIndex")

            // Pin the server's public IP to the physical default gateway FIRST so
            // when we add the /1 capture routes the xray outbound keeps reaching
            // the VPN server via the real gateway instead of looping back
            // into the tunnel.
            addBypassRoute(serverAddress)

            // Two /1 prefixes covering the full IPv4 space, both pointing at
            // the tun gateway 198.18.0.1 on the wintun adapter.
            val captured = runCommandAndWait("route", "add", "0.0.0.0",     "mask", "128.0.0.0", CoreController.TUN_ADDRESS, "if", ifIndex, "metric", "1") and
                runCommandAndWait("route", "add", "128.0.0.0",   "mask", "128.0.0.0", CoreController.TUN_ADDRESS, "if", ifIndex, "metric", "1")
            routesInstalled = true
            // A refused capture route fails the start; the catch below removes what was added.
            if (!captured) throw Exception("route add failed on ifIndex=$ifIndex")

            scope.launch {
                DnsFlusher(this@WinTunService).run()
            }

            scope.launch {
                NetworkCategorySetter(this@WinTunService, ifIndex).run()
            }

            _running.value = true
            AppLogger.info(TAG, "Windows routes installed on ifIndex=$ifIndex (gw=198.18.0.1)")
            Result.success(Unit)
        } catch (e: Exception) {
            // This is a no-op unless routesInstalled was set, which happens only after both
            // capture route commands have been issued.
            removeRoutes()
            Result.failure(e)
        }
    }

    override suspend fun stop() {
        withContext(Dispatchers.IO) {
            // The order is: mark the service stopped, put back the saved DNS, drop the routes,
            // then sweep leftover adapters. Each step logs or swallows its own errors, so the
            // later steps still run.
            _running.value = false
            restoreSystemDns()
            removeRoutes()
            // Remove tunnel adapters that were left behind.
            try {
                Recovery.sweepOrphans()
            } catch (ex: Throwable) {
                AppLogger.warn(TAG, "stop: orphan sweep failed: ${ex.message}")
            }
        }
    }

    internal fun findTunIfIndex(routeTable: () -> String? = { runCommand(5, "netsh", "interface", "ipv4", "show", "route") }): String? {
        // Fast path: native adapter lookup.
        WindowsAdapterEnum.ifIndexOf(CoreController.TUN_DEVICE)?.let { return it.toString() }
        // Fallback: parse the netsh route table.
        val output = routeTable() ?: return null
        for (line in output.lines()) {
            if (!line.contains(CoreController.TUN_DEVICE, ignoreCase = true)) continue
            // In the netsh fallback, the Idx column (the fifth of Publish, Type, Met, Prefix, Idx,
            // Gateway/Interface Name) of a line that names the tunnel is taken as its ifIndex, when
            // it is a whole number between 1 and 9999. Other lines are skipped.
            val ifIndex = line.trim().split(Regex("\\s+")).getOrNull(4)?.takeIf { t ->
                val n = t.toIntOrNull(); n != null && n > 0 && n < 10000
            }
            if (ifIndex != null) return ifIndex
        }
        return null
    }

    private fun getDefaultGateway(): String? {
        val output = runCommand(5, "route", "print", "-4") ?: return null
        return output.lines().mapNotNull { line ->
            val parts = line.trim().split(Regex("\\s+"))
            if (parts.size < 5) return@mapNotNull null
            if (parts[0] == "0.0.0.0" && parts[1] == "0.0.0.0") {
                val gw = parts[2]
                val metric = parts[4].toIntOrNull() ?: return@mapNotNull null
                if (gw.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) && gw != CoreController.TUN_ADDRESS) Pair(gw, metric) else null
            } else null
        }.minByOrNull { it.second }?.first
    }

    /** Accepts IP or FQDN; returns IPv4 or null. */
    private fun resolveIPv4(address: String): String? {
        val s = address.trim().removePrefix("[").removeSuffix("]")
        if (s.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$"))) return s
        if (s.contains(':')) return null // IPv6 literal—skip route pin (Windows v4 route table)
        return try {
            // Of all resolved addresses, only the first IPv4 one is used. A resolution failure
            // yields null, and the bypass is then skipped.
            InetAddress.getAllByName(s).firstOrNull { it is Inet4Address }?.hostAddress
        } catch (_: Exception) { null }
    }

    private fun addBypassRoute(serverAddress: String?) {
        if (serverAddress.isNullOrBlank()) {
            AppLogger.warn(TAG, "No server address — skipping bypass route (sockopt only)")
            return
        }
        val serverIp = resolveIPv4(serverAddress) ?: run {
            AppLogger.warn(TAG, "Could not resolve $serverAddress — skipping bypass route")
            return
        }
        val parts = serverIp.split('.').mapNotNull { it.toIntOrNull() }
        // These are loopback, RFC 1918 private and link-local IPv4 ranges. A server in one of them
        // is already reached without the default route, so it needs no host pin.
        val isLan = parts.size == 4 && (
            parts[0] == 127 ||
            parts[0] == 10 ||
            (parts[0] == 172 && parts[1] in 16..31) ||
            (parts[0] == 192 && parts[1] == 168) ||
            (parts[0] == 169 && parts[1] == 254)
        )
        if (isLan) {
            AppLogger.debug(TAG, "Server $serverIp is LAN/loopback — no bypass route needed")
            return
        }
        val gateway = getDefaultGateway() ?: run {
            AppLogger.warn(TAG, "No physical default gateway found — skipping bypass route")
            return
        }
        // The bypass route is added only after every early return above has been passed: a
        // non-blank address, an IPv4 result, a non-LAN range and a physical gateway. Only then is
        // bypassAddress set, so removeRoutes deletes just the host route that was actually
        // requested.
        runCommandAndWait("route", "add", serverIp, "mask", "255.255.255.255", gateway, "metric", "1")
        bypassAddress = serverIp
        AppLogger.info(TAG, "Bypass route: $serverIp/32 via $gateway (server stays off the tunnel)")
    }

    private fun removeRoutes() {
        // The flag is set only at the end of a start, so a start that stopped earlier leaves
        // nothing here to delete.
        if (!routesInstalled) return
        // Remove the two /1 capture prefixes we installed on start.
        runCommandAndWait("route", "delete", "0.0.0.0",   "mask", "128.0.0.0")
        runCommandAndWait("route", "delete", "128.0.0.0", "mask", "128.0.0.0")
        bypassAddress?.let { addr ->
            runCommandAndWait("route", "delete", addr, "mask", "255.255.255.255")
            bypassAddress = null
        }
        routesInstalled = false
        // Clearing the index makes the next start look the adapter up again instead of reusing a
        // stale value.
        tunIfIndex = null
    }

    private fun readLogTail(lines: Int): String {
        return try {
            val f = File(AppPaths.xrayConfigFile.parentFile, "incy.log")
            // A missing or empty log, or any read error, yields "", and the failure message then
            // omits the log section.
            if (!f.exists() || f.length() == 0L) return ""
            f.readLines().takeLast(lines).joinToString("\n")
        } catch (_: Exception) { "" }
    }

    private fun readRecentLog(fallbackLines: Int): String = readLogTail(fallbackLines)

    /**
     * Captures the DNS of each physical adapter other than the tunnel and points
     * it at [dnsServers]; the original settings are saved for a later restore.
     */
    fun captureSystemDns(dnsServers: String) {
        val physical = (WindowsAdapterEnum.listPhysicalUp()
            ?: error("Cannot enumerate adapters for DNS capture"))
            .filter { it.ifIndex.toString() != tunIfIndex }
        if (physical.isEmpty()) {
            AppLogger.warn(TAG, "captureSystemDns: no physical adapters found")
            return
        }
        // The capture saves the original settings to the sidecar file, which is what restore and
        // restoreDns later read back.
        capture.capture(physicalGuids = physical.map { it.guid }, dnsServers = dnsServers)
        // Drop whatever the OS cached while the old DNS was in effect.
        try { WindowsDnsNative.flushCache() } catch (ex: Throwable) {
            AppLogger.warn(TAG, "DNS cache flush failed: ${ex.message}")
        }
        AppLogger.info(TAG, "System DNS captured on ${physical.size} adapters (original DNS saved)")
    }

    fun restoreSystemDns() {
        try {
            // The cache is flushed only when restore reports that something was restored.
            if (capture.restore()) {
                WindowsDnsNative.flushCache()
            }
        } catch (ex: Throwable) {
            AppLogger.warn(TAG, "DNS restore failed: ${ex.message}")
        }
    }

    override fun destroy() {
        // stop runs to its end before the scope is cancelled, as in the other tunnel managers.
        runBlocking { stop() }
        scope.cancel()
    }

    // ── Orphan cleanup ─────────────────────────────────────────────────────
    //
    // Tunnel adapters left over from earlier runs are matched by name and
    // removed, and DNS saved by an earlier run can be restored.

    companion object Recovery {
        private const val TAG = "WinTun"

        /** Snapshot/restore physical DNS around a system capture; lazy so it is only built when needed. */
        private val capture: DnsCapture by lazy {
            DnsCapture(
                sidecar = File(AppPaths.cacheDir, "win_dns_capture.json"),
                native = WindowsDnsNative(),
                log = { msg -> AppLogger.warn(TAG, msg) },
            )
        }

        /** Restores DNS settings saved by a previous run. */
        fun restoreDns() {
            // This is callable at startup on any platform. It does nothing off Windows, and errors
            // are only logged.
            if (!PlatformInfo.isWindows()) return
            try {
                if (capture.restore()) {
                    WindowsDnsNative.flushCache()
                }
            } catch (ex: Throwable) {
                AppLogger.warn(TAG, "DNS recovery failed: ${ex.message}")
            }
        }

        /** Names of existing tunnel adapters (`wwan99*`, `tun_incy*`). */
        private fun listOrphanNames(): List<String> {
            val names = WindowsAdapterEnum.listNames() ?: return emptyList()
            // Matching is by name prefix, case-insensitively.
            return names.filter { it.startsWith("wwan99", ignoreCase = true) || it.startsWith("tun_incy", ignoreCase = true) }
        }

        /**
         * Removes all leftover tunnel adapters with `netsh interface delete`,
         * then waits briefly for them to disappear.
         *
         * Best-effort: failures are only logged.
         */
        fun sweepOrphans() {
            if (!PlatformInfo.isWindows()) return
            try {
                val names = listOrphanNames()
                if (names.isEmpty()) {
                    AppLogger.debug(TAG, "sweepOrphanAdapters: nothing to remove")
                    return
                }
                AppLogger.info(TAG, "sweepOrphanAdapters: removing ${names.size} orphan(s): $names")
                for (name in names) {
                    // Arguments are passed directly, so names with spaces need no quoting.
                    ProcessBuilder("netsh", "interface", "delete", "interface", "name=$name")
                        .redirectErrorStream(true)
                        .start()
                        .apply { if (!waitFor(5L, TimeUnit.SECONDS)) destroyForcibly() }
                }
                // Give Windows a moment to release the adapters before the next start.
                val drainDeadline = System.currentTimeMillis() + 3000
                // Adapters are polled every 250ms for up to 3s. Once none are left, an extra 500ms
                // pause gives the system time before the next start.
                while (System.currentTimeMillis() < drainDeadline) {
                    if (listOrphanNames().isEmpty()) {
                        AppLogger.debug(TAG, "sweepOrphanAdapters: device tree settled")
                        Thread.sleep(500)
                        return
                    }
                    Thread.sleep(250)
                }
                // A timeout here is not an error, and the caller carries on.
                AppLogger.warn(TAG, "sweepOrphanAdapters: adapters still present after 3000ms; continuing anyway (xray start will retry)")
            } catch (e: Exception) {
                AppLogger.warn(TAG, "sweepOrphanAdapters failed: ${e.message}")
            }
        }

        /**
         * Run before xray creates the wintun adapter in process: puts back DNS a crashed run left
         * captured and removes leftover adapters that would hold the adapter's name.
         */
        fun armCriticalSection() {
            restoreDns()
            sweepOrphans()
        }
    }

    private fun runCommand(timeoutSeconds: Long, vararg command: String): String? {
        return try {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            // Output is drained on another thread while waitFor runs, so a chatty command cannot
            // fill the pipe and stall until the timeout.
            val outFuture = CompletableFuture.supplyAsync { readProcessOutput(process) }
            val finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            // A timeout returns null, the same as a launch failure. Output that cannot be
            // collected within 2s after exit becomes an empty string instead.
            if (!finished) {
                process.destroyForcibly()
                return null
            }
            try {
                outFuture.get(2, TimeUnit.SECONDS)
            } catch (_: Exception) {
                ""
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun runCommandAndWait(vararg command: String): Boolean {
        return try {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            // All output is read to end-of-stream before waitFor, so the pipe never blocks the
            // child. True only when the command exits with 0 within the wait.
            process.inputStream.bufferedReader().readText()
            process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0
        } catch (_: Exception) { false }
    }

    internal fun runRouteCommand(vararg command: String) = runCommandAndWait(*command)

    private fun readProcessOutput(process: Process): String {
        return try {
            process.inputStream.bufferedReader().readText()
        } catch (_: Exception) {
            ""
        }
    }
}

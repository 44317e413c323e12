package llc.itdev.incy.service

import java.io.File
import llc.itdev.incy.platform.CoreController
import llc.itdev.incy.platform.PlatformInfo

object XrayRunner {

    /**
     * Starts the xray TUN tunnel and returns the interface name the helper reported; any
     * exception, including a failed route setup, comes back as a failed Result.
     */
    suspend fun startTunnel(
        endpoint: String,
        serverAddress: String,
        extraRoutes: List<String>,
        useDnsOverride: Boolean,
    ): Result<String> = runCatching {

        if (PlatformInfo.isMac()) {
            // On macOS a failed prepare aborts the start before any file or helper work is done.
            XrayController.instance.prepare().exceptionOrNull()?.let { throw it }
        }

        val dir = File("/var/tmp/incy-xray")
        dir.mkdirs()
        File(dir, "geo").mkdirs()

        val routedEndpoint = ProxyChainRewriter.rewriteProxySettings(endpoint)

        val bypass = if (PlatformInfo.isMac()) {
            EndpointBypass.pinEndpoint(routedEndpoint, serverAddress)
        } else {
            EndpointBypass.BypassResult(
                patchedConfig = routedEndpoint,
                hostIp = null,
                pinnedEndpoint = false,
            )
        }

        // The pinned endpoint's IP wins; otherwise the server is resolved by name, and a null
        // result passes an empty string to route-setup.
        val serverIp = bypass.hostIp ?: resolveHost(serverAddress)
        activeServerIp = serverIp
        if (PlatformInfo.isMac()) {
            AppLogger.instance.info(
                "XrayHelper",
                "Reality bootstrap: endpointPinned=${bypass.pinnedEndpoint}, bypassResolved=${serverIp != null}",
            )
        }

        val patchedEndpoint = patchLogConfig(bypass.patchedConfig, dir)

        configFile.writeText(patchedEndpoint)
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

        activeGateway = physGateway
        activeInterface = physInterface
        // Duplicates are removed so route-setup never receives the same route twice.
        bypassRoutes = (defaultBypassRoutes + extraRoutes).distinct()

        val startArgs = mutableListOf(
            "start-xray-tun",
            xrayBin.absolutePath,
            configFile.absolutePath,
            pidFile.absolutePath,
            xrayLogFile.absolutePath,
            File(dir, "geo").absolutePath,
        )
        // On Linux the helper is told which device name to create; that same name is accepted back
        // when parsing its output.
        if (PlatformInfo.isLinux()) startArgs += CoreController.TUN_DEVICE

        val startOut = runHelper(startArgs).getOrThrow()

        // The helper prints the attached interface name; skip blank and purely numeric lines (e.g. a pid).
        val tunIface = startOut.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.all(Char::isDigit) }
            .firstOrNull { it == (if (PlatformInfo.isLinux()) CoreController.TUN_DEVICE else null) || it.startsWith("utun") || it.startsWith("tun") || it.startsWith("wwan") }
            ?: throw Exception(
                "helper start-xray-tun: no tun device reported. " +
                        "helper stdout: '${startOut.take(200)}'. " +
                        "log: ${if (xrayLogFile.exists()) xrayLogFile.readText().takeLast(500) else ""}",
            )
        activeTunDevice = tunIface
        AppLogger.instance.info(
            "XrayHelper",
            "xray TUN attached to $tunIface " +
            "(gw=$physGateway phys=$physInterface server=$serverIp)",
        )

        // Without a physical gateway, macOS skips route setup and the tunnel comes up without
        // bypass routes.
        if (PlatformInfo.isMac() && !physGateway.isNullOrBlank()) {
            val routeSetupArgs = mutableListOf("route-setup", serverIp ?: "", physGateway, tunIface) + bypassRoutes
            runHelper(routeSetupArgs).onFailure {
                // Route setup failing would leave a tunnel with no routes, so xray is stopped
                // first; a stop failure is ignored so the original error is rethrown.
                runCatching { runHelper(listOf("stop-xray-tun", pidFile.absolutePath)) }
                throw it
            }
        } else if (PlatformInfo.isLinux()) {
            val linuxRouteSetupArgs = mutableListOf("setup-routes-dns", tunIface, "8888", "100")
            if (useDnsOverride) linuxRouteSetupArgs += "198.18.0.2"
            runHelper(linuxRouteSetupArgs).onFailure {
                runCatching { runHelper(listOf("stop-xray-tun", pidFile.absolutePath)) }
                throw it
            }
            // dnsConfigured is set only after route and DNS setup succeeds.
            if (useDnsOverride) dnsConfigured = true
        }

        // A failing dns-set is only logged; the tunnel itself stays up.
        if (useDnsOverride && !PlatformInfo.isLinux()) {
            val dnsSetResult = runCatching {
                runHelper(listOf("dns-set", "198.18.0.2")).getOrThrow()
            }
            if (dnsSetResult.isSuccess) dnsConfigured = true
            dnsSetResult.onFailure {
                AppLogger.instance.warn("XrayHelper", "dns-set failed: ${it.message}")
            }
        }
        tunIface
    }

}

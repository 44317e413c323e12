package llc.itdev.incy.service

import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.RoutingProfileRepository
import llc.itdev.incy.data.premium.ServerRepository
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionOptions
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.TrafficStats
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.CoreController
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.PlatformHooks
import llc.itdev.incy.platform.PlatformInfo
import org.koin.java.KoinJavaComponent

/**
 * Connects and disconnects, and holds the connection's state for the UI: [connectionState],
 * [lastError], [activeConfig], [trafficStats] and the time connected. The connect and disconnect
 * paths write the same flows under their *Mutable names.
 */
object VpnController {

    /** The object itself, for callers that reach it as an instance. */
    val instance: VpnController get() = this

    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    val connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val lastError = MutableStateFlow<String?>(null)
    val activeConfig = MutableStateFlow<VLESSConfig?>(null)
    /** When the connection came up, in ms; [elapsedSecondsMutable] counts the seconds since. */
    val connectedAt = MutableStateFlow<Long?>(null)
    val elapsedSecondsMutable = MutableStateFlow<Long?>(null)
    val trafficStats = MutableStateFlow(TrafficStats())
    /** TUN needs administrator rights this process lacks; the UI offers to restart elevated. */
    val elevationRequiredMutable = MutableStateFlow(false)
    val connectionStateMutable get() = connectionState
    val lastErrorMutable get() = lastError
    val trafficStatsMutable get() = trafficStats

    /** The in-process core (xray through libincycore); its log calls it the xray process manager. */
    val xrayManager = XrayProcessManager()
    /** The platform's TUN side. */
    val tunManager: CoreController = when {
        PlatformInfo.isWindows -> WinTunService()
        PlatformInfo.isMac -> MacTunManager()
        else -> LinuxTunManager()
    }
    val coreController get() = tunManager

    @Volatile var currentServer: VLESSConfig? = null
    @Volatile var connectionMode = ConnectionMode.PROXY_ONLY
    /** Further hosts that bypass the system proxy, besides the defaults and the server. */
    @Volatile var proxySettings = ""
    /** Set by the UI to let the user pick one of the hosts an OpenConnect server offers. */
    @Volatile var fetchHandler: (suspend (String, List<String>) -> String?)? = null
    /** A tunnel the native core runs itself (ConnectionHelper) is up. */
    @Volatile var isRunning = false
        private set
    private var monitorJob: Job? = null

    fun setRunning(running: Boolean) {
        isRunning = running
    }

    /**
     * Connects to the selected server in the connection mode of the settings: the xray config is
     * built from the server (or from the full xray JSON it came from, one config per outbound), the
     * active routing profile and the connection options, then ConnectVpnAction runs it (SSTP,
     * OpenConnect and AmneziaWG go to the core through ConnectVpnLambda). Without a selected server
     * the state becomes ERROR.
     */
    fun connect() {
        if (connectionState.value.isActive) return
        connectionState.value = ConnectionState.CONNECTING
        lastError.value = null
        scope.launch {
            val server = KoinJavaComponent.get<ServerRepository>(ServerRepository::class.java).observeSelectedServer().first()
            if (server == null) {
                lastError.value = "No server selected"
                connectionState.value = ConnectionState.ERROR
                return@launch
            }
            val prefs = KoinJavaComponent.get<PreferencesManager>(PreferencesManager::class.java)
            val mode = prefs.connectionMode.first()
            val routing = KoinJavaComponent.get<RoutingProfileRepository>(RoutingProfileRepository::class.java)
            currentServer = server
            connectionMode = mode
            activeConfig.value = server
            elevationRequiredMutable.value = false
            AppLogger.info("VpnSvc", "${server.displayName} \u00b7 $mode")
            if (server.protocol in setOf(ProxyProtocol.SSTP, ProxyProtocol.OPENCONNECT, ProxyProtocol.AMNEZIAWG)) {
                ConnectVpnLambda(server)(this)
                return@launch
            }
            val options = ConnectionOptions(
                tunEnabled = mode == ConnectionMode.TUN,
                geoEnabled = routing.hasGeoFiles(),
                muxEnabled = prefs.muxEnabled.first(),
                fragmentEnabled = prefs.fragmentEnabled.first(),
                fragmentPackets = prefs.fragmentPackets.first(),
                fragmentLength = prefs.fragmentLength.first(),
                fragmentInterval = prefs.fragmentInterval.first(),
                noiseEnabled = prefs.noisesEnabled.first(),
                noiseType = prefs.noisesType.first(),
                noisePacket = prefs.noisesPacket.first(),
                noiseDelay = prefs.noisesDelay.first(),
                chainEnabled = prefs.appRoutingEnabled.first(),
                chainNodes = prefs.appRoutingApps.first(),
                chainMode = prefs.appRoutingMode.first(),
            )
            val profile = if (prefs.routingEnabled.first()) routing.activeProfile.first() else null
            // A server from a full xray JSON config builds from that JSON: one config per usable
            // outbound, which ConnectVpnAction tries in turn.
            val xrayConfigs = server.xrayJson?.let { json ->
                ConfigBuilder.generateConfigs(json, options.localPort).map {
                    ConfigBuilder.buildConfig(
                        cfg = it,
                        port = options.localPort,
                        level = options.logLevel,
                        dnsLogPath = options.logFile,
                        profile = profile,
                        dns = profile?.remoteDns ?: "1.1.1.1",
                        bindInterface = null,
                        enableFakeDns = options.sniffing,
                        socksAuth = false,
                        user = options.proxyUser,
                        pass = options.proxyPass,
                        disableUdp = options.udpDisabled,
                        httpAuth = false,
                        allowLan = options.listenAll,
                        stripGeoRules = !options.geoEnabled,
                        xrayTun = options.tunEnabled,
                        options = options,
                        bypassEnabled = options.chainEnabled,
                        bypassMode = options.chainMode,
                        bypassList = options.chainNodes,
                    )
                }
            } ?: listOf(ConfigBuilder.buildConfig(server, profile, options))
            ConnectVpnAction(
                useXrayHelper = mode == ConnectionMode.TUN && !PlatformInfo.isWindows,
                firstProfile = xrayConfigs.first(),
                nextProfiles = xrayConfigs.drop(1),
                probeUrl = prefs.probeTarget().first(),
                probeTimeoutMs = prefs.timeoutSeconds().first() * 1000,
                config = server,
                captureSystemDns = mode == ConnectionMode.TUN,
                connectionMode = mode,
                rollbackOnFailure = true,
                tunEnabled = options.tunEnabled,
                proxyHost = "127.0.0.1",
                socksAddress = "127.0.0.1:${options.localPort}",
                dnsServer = "198.18.0.2",
                proxyExceptions = proxySettings,
            )()
        }
    }

    fun disconnect() {
        scope.launch { DisconnectVpnLambda()(this) }
    }

    /**
     * Starts xray in process with the config JSON [profile]; [armNetworkLock] first engages the
     * kill switch around the selected server, so nothing leaves outside the tunnel.
     */
    fun startXray(profile: String, armNetworkLock: Boolean): Result<Unit> {
        val server = currentServer
        if (armNetworkLock && server != null) {
            KillSwitch.engage(resolveServerIp(server.address), server.port, allowLan = false)
                .onFailure { return Result.failure(it) }
        }
        return xrayManager.startXray(profile)
    }

    /** The error text of a failed xray start, as the user sees it. */
    fun formatXrayError(message: String?): String = "Failed to start xray: ${message ?: "unknown error"}"

    /** The helper's error text: its last non-blank line, which names the step that failed. */
    fun formatHelperError(message: String?): String =
        message?.lines()?.lastOrNull { it.isNotBlank() }?.trim() ?: "unknown error"

    fun resolveServerIp(address: String): String? = runCatching { InetAddress.getByName(address).hostAddress }.getOrNull()

    /** Brings up the platform's TUN side for [config]'s server. */
    suspend fun startTun(
        config: VLESSConfig, strictMode: Boolean, tlsServerName: String, wsPath: String, wsHost: String, fingerprint: String
    ): Result<Unit> = tunManager.start(serverAddress = config.address)

    /** Samples xray's traffic every second while connected, and counts the time connected. */
    fun startTrafficMonitor() = startMonitor { TrafficSamplerWithFallback(it).run() }

    /** The same for a tunnel of the native core, whose counters ConnectionHelper reads. */
    fun startCoreTrafficMonitor() {
        connectedAt.value = System.currentTimeMillis()
        startMonitor { TrafficSampler(it).run() }
    }

    private fun startMonitor(sampler: suspend (CoroutineScope) -> Unit) {
        monitorJob?.cancel()
        monitorJob = scope.launch {
            launch {
                while (isActive && connectionState.value == ConnectionState.CONNECTED) {
                    connectedAt.value?.let { elapsedSecondsMutable.value = (System.currentTimeMillis() - it) / 1000 }
                    delay(1000)
                }
            }
            sampler(this)
        }
    }

    fun stopTrafficMonitor() {
        monitorJob?.cancel()
        monitorJob = null
    }

    /** Cumulative bytes (up, down) of the in-process core, null while it is not loaded. */
    fun getXrayStats(): Pair<Long, Long>? =
        if (IncyCore.isNativeLoaded()) IncyCore.getStats().let { it.txBytes to it.rxBytes } else null

    /** Cumulative bytes (up, down) of the TUN device, null when it cannot be read. */
    fun readTunCounters(): Pair<Long, Long>? {
        if (PlatformInfo.isWindows) return WindowsNetStats.readTunnelOctets()
        val stats = File("/sys/class/net/${XrayRunner.tunDevice ?: CoreController.TUN_DEVICE}/statistics")
        val tx = File(stats, "tx_bytes").takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: return null
        val rx = File(stats, "rx_bytes").takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: return null
        return tx to rx
    }

    /**
     * Switches the tunnel to a new config without a full disconnect. The work runs in a coroutine
     * on scope, so this returns before the new state is set. Every failure path ends with
     * connectionState at ERROR and lastError set.
     */
    private fun reconnect(
        config: VLESSConfig, mode: ConnectionMode, killSwitchEnabled: Boolean, allowLan: Boolean,
        customAddresses: List<String>, protectedHosts: List<String>, remark: String,
        xrayEnabled: Boolean, replaceSystemDns: Boolean, strictMode: Boolean,
        tlsServerName: String, wsPath: String, wsHost: String, fingerprint: String
    ) {
        scope.launch {
            stopTrafficMonitor()
            if (XrayRunner.tunDevice != null) XrayRunner.killXray() else xrayManager.stop()
            // Short pause between stopping the old core and starting the new one.
            delay(300)

            AppLogger.info("VpnSvc", "${config.displayName} \u00b7 $mode")
            activeConfig.value = config
            connectionState.value = ConnectionState.CONNECTING
            lastError.value = null

            // Re-engage kill switch if enabled
            if (killSwitchEnabled) {
                // The server address is resolved here so the kill switch can whitelist the
                // server's IP and port. Otherwise the tunnel itself could not reach the server
                // once traffic is blocked.
                val serverIp = resolveServerIp(config.address)
                val result = KillSwitch.engage(
                    serverIp = serverIp,
                    serverPort = config.port,
                    allowLan = allowLan,
                    extraWhitelist = customAddresses,
                    protectedHosts = protectedHosts
                )
                result.onFailure { e ->
                    val errMsg = "Kill switch engage failed on reconnect: ${e.message}"
                    AppLogger.error("VpnSvc", errMsg)
                    lastError.value = errMsg
                    connectionState.value = ConnectionState.ERROR
                    // This leaves only the launched coroutine. Xray is not started, and the kill
                    // switch stays as engage left it.
                    return@launch
                }
            }

            // Start xray & wait for SOCKS5
            try {
                if (xrayEnabled) {
                    // xray enabled — start via the xray helper
                    val result = XrayRunner.startTunnel(remark, config.toXrayConfig(), captureSystemDns = replaceSystemDns)
                    result.onFailure { e ->
                        lastError.value = "Failed to restart xray helper: ${formatHelperError(e.message)}"
                        connectionState.value = ConnectionState.ERROR
                        return@launch
                    }
                } else {
                    // xray disabled — start xray directly
                    if (mode == ConnectionMode.TUN && PlatformInfo.isWindows()) {
                        WinTunService.armCriticalSection()
                    }
                    val startResult = startXray(remark, mode == ConnectionMode.TUN)
                    startResult.onFailure { e ->
                        val msg = formatXrayError(e.message)
                        AppLogger.error("VpnSvc", msg)
                        lastError.value = msg
                        connectionState.value = ConnectionState.ERROR
                        return@launch
                    }
                }

                // Wait for SOCKS5 port to be ready
                val ready = xrayManager.waitForPort()
                if (!ready) {
                    if (xrayEnabled) XrayRunner.killXray() else xrayManager.stop()
                    lastError.value = "xray SOCKS5 proxy not responding on port 10808"
                    connectionState.value = ConnectionState.ERROR
                    return@launch
                }

                // Now stop proxy tools — xray SOCKS5 is guaranteed ready
                when (mode) {
                    ConnectionMode.TUN -> {
                        // Proxy hooks are turned off before TUN starts, so system proxy settings
                        // and TUN routing are never both active.
                        PlatformHooks.disable()
                        delay(500)

                        // Start TUN, giving up after 60 seconds
                        val tunResult = withTimeoutOrNull(60_000L) {
                            startTun(config, strictMode, tlsServerName, wsPath, wsHost, fingerprint)
                        }
                        if (tunResult == null) {
                            if (xrayEnabled) XrayRunner.killXray() else xrayManager.stop()
                            lastError.value = "TUN setup timed out (60s)"
                            connectionState.value = ConnectionState.ERROR
                            return@launch
                        }
                        if (tunResult.isFailure) {
                            if (xrayEnabled) XrayRunner.killXray() else xrayManager.stop()
                            lastError.value = "Failed to start TUN: ${tunResult.exceptionOrNull()?.message}"
                            connectionState.value = ConnectionState.ERROR
                            return@launch
                        }
                        if (replaceSystemDns && PlatformInfo.isWindows()) {
                            // A failure to capture DNS is only logged. The connection still ends
                            // as CONNECTED.
                            runCatching { (coreController as? WinTunService)?.captureSystemDns("198.18.0.2") }
                                .onFailure { AppLogger.warn("VpnSvc", "captureSystemDns failed: ${it.message}") }
                        }
                    }
                    ConnectionMode.SYSTEM_PROXY -> {
                        // Any running core controller is stopped, so traffic goes through the
                        // SOCKS5 proxy rather than a leftover TUN.
                        coreController.stop()
                        PlatformHooks.enable(settings = proxySettings)
                    }
                    ConnectionMode.PROXY_ONLY -> {
                        coreController.stop()
                        PlatformHooks.disable()
                    }
                }

                // connectedAt and the traffic monitor start only after the mode-specific setup has
                // succeeded.
                connectionState.value = ConnectionState.CONNECTED
                connectedAt.value = System.currentTimeMillis()
                startTrafficMonitor()
            } catch (e: Exception) {
                // Any exception thrown during startup also ends in ERROR, with the core stopped
                // the way it was started.
                if (xrayEnabled) XrayRunner.killXray() else xrayManager.stop()
                lastError.value = "Reconnection error: ${e.message}"
                connectionState.value = ConnectionState.ERROR
            }
        }
    }
}

/*
 * Runs one VPN connect attempt and reports its outcome through VpnController's mutable state.
 * invoke wraps connect. connect tries the first config and then each of nextProfiles: it starts
 * xray, either through the helper or in process, waits for the SOCKS port and, when there is more
 * than one config, probes a URL through it. The first config that passes is kept. connect then
 * applies the connection mode: system proxy, nothing, or a TUN start capped at 60 seconds.
 * Failures that connect detects itself set lastError and ERROR (or DISCONNECTED with the elevation
 * flag) and return normally; thrown exceptions reach invoke, which tears everything down. In both
 * cases, with rollbackOnFailure, an engaged kill switch is released whenever the final state is
 * not CONNECTED.
 */
package llc.itdev.incy.service

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.PlatformHooks
import llc.itdev.incy.platform.PlatformInfo

internal class ConnectVpnAction(
    private val useXrayHelper: Boolean,
    private val firstProfile: String,
    private val config: VLESSConfig,
    private val captureSystemDns: Boolean,
    private val connectionMode: ConnectionMode,
    private val rollbackOnFailure: Boolean,
    private val tunEnabled: Boolean,
    private val proxyHost: String,
    private val socksAddress: String,
    private val dnsServer: String,
    private val proxyExceptions: String,
    /** Further configs of a full xray JSON, one per outbound, tried in turn after [firstProfile]. */
    private val nextProfiles: List<String> = emptyList(),
    /** With [nextProfiles], a config is kept once a request to this URL goes through its SOCKS port. */
    private val probeUrl: String = "",
    private val probeTimeoutMs: Int = 5000,
) {
    suspend operator fun invoke() {
        try {
            connect()
        } catch (e: Exception) {
            // Best-effort cleanup; failures here are ignored
            try {
                XrayRunner.instance.cleanupNetwork()
            } catch (ignored: Exception) {
            }
            try {
                VpnController.xrayManager.stop()
            } catch (ignored: Exception) {
            }
            try {
                VpnController.tunManager.stop()
            } catch (ignored: Exception) {
            }
            try {
                if (KillSwitch.isEngaged()) KillSwitch.release().getOrThrow()
            } catch (ignored: Exception) {
            }
            // Only exceptions thrown out of connect get here; failures that connect reports itself
            // set the state and return normally, so they skip this teardown.
            val errMsg = "Connection error: ${e.message}"
            AppLogger.error("VpnSvc", errMsg)
            VpnController.lastErrorMutable.value = errMsg
            VpnController.connectionStateMutable.value = ConnectionState.ERROR
        } finally {
            // Runs after both the normal path and the exception path. When the catch block has
            // already released the switch, this does nothing, because a release happens only while
            // the switch reports itself engaged.
            if (rollbackOnFailure && VpnController.connectionStateMutable.value != ConnectionState.CONNECTED) {
                releaseEngagedKillSwitch(rollbackOnFailure)
            }
        }
    }

    private suspend fun connect() {
        // Steps 1 and 2 run for each config in turn until one comes up: its SOCKS port answers
        // and, when there are more configs, a request goes through it.
        val profiles = listOf(firstProfile) + nextProfiles
        for ((i, profile) in profiles.withIndex()) {
            // From the second config on, the ERROR state and message left by the previous failure
            // are cleared, so observers see CONNECTING again.
            if (i > 0) {
                AppLogger.warn("VpnSvc", "Config $i of ${profiles.size} did not come up; trying the next")
                VpnController.lastErrorMutable.value = null
                VpnController.connectionStateMutable.value = ConnectionState.CONNECTING
            }
            if (!startCore(profile)) {
                // A start failure moves on to the next config. On the last one connect returns
                // with whatever state startCore set; with two configs that both fail, the loop
                // ends by returning at i == 1.
                if (i == profiles.lastIndex) return else continue
            }
            // With a single config the probe is skipped and the SOCKS port check alone decides.
            // Otherwise a config that starts but cannot reach probeUrl is stopped, and the next
            // config is tried.
            if (nextProfiles.isEmpty() || requestGoesThrough()) break
            stopCore()
            if (i == profiles.lastIndex) {
                val errMsg = "No request to $probeUrl went through any config of the server"
                AppLogger.error("VpnSvc", errMsg)
                VpnController.lastErrorMutable.value = errMsg
                VpnController.connectionStateMutable.value = ConnectionState.ERROR
                return
            }
        }
        AppLogger.debug("VpnSvc", "Step 2: xray ready")

        // Step 3: Connection mode handling.
        when (connectionMode) {
            ConnectionMode.SYSTEM_PROXY -> {
                AppLogger.debug("VpnSvc", "Step 3: Enabling system proxy...")
                PlatformHooks.enable(server = VpnController.currentServer)
            }
            ConnectionMode.PROXY_ONLY -> {
                AppLogger.debug("VpnSvc", "Step 3: Proxy Only — nothing to do")
            }
            else -> {
                AppLogger.debug("VpnSvc", "Step 3: Waiting for TUN + installing routes (timeout 60s)...")
                // Hard cap on the whole TUN start + route install section
                val tunResult = withTimeoutOrNull(60_000L) {
                    StartVpnLambda(
                        config = config,
                        tunEnabled = tunEnabled,
                        proxyHost = proxyHost,
                        socksAddress = socksAddress,
                        dnsServer = dnsServer,
                        proxyExceptions = proxyExceptions,
                    )(this)
                }
                // Both the timeout and the failure stop xray before reporting, since the core has
                // been running since step 1.
                if (tunResult == null) {
                    stopCore()
                    val errMsg = "TUN setup timed out (60s)"
                    AppLogger.error("VpnSvc", errMsg)
                    VpnController.lastErrorMutable.value = errMsg
                    VpnController.connectionStateMutable.value = ConnectionState.ERROR
                    return
                }
                if (tunResult.isFailure) {
                    val err = tunResult.exceptionOrNull()
                    stopCore()
                    handleTunFailure(err)
                    return
                }
                AppLogger.debug("VpnSvc", "Step 3: TUN started")
                // DNS capture runs only after the TUN start succeeded, only on Windows, and only
                // when the TUN manager is a WinTunService. A failure here is only logged, and the
                // attempt still ends CONNECTED.
                if (captureSystemDns && PlatformInfo.isWindows()) {
                    runCatching {
                        (VpnController.tunManager as? WinTunService)?.captureSystemDns("198.18.0.2")
                    }.onFailure { AppLogger.warn("VpnSvc", "captureSystemDns failed: ${it.message}") }
                }
            }
        }

        AppLogger.info("VpnSvc", "Connected!")
        VpnController.connectionStateMutable.value = ConnectionState.CONNECTED
        // The connect time in milliseconds; the traffic monitor counts the elapsed seconds from it.
        VpnController.connectedAt.value = System.currentTimeMillis()
        VpnController.instance.startTrafficMonitor()
    }

    /** Steps 1 and 2 for one config: false once it failed, with the state at ERROR. */
    private suspend fun startCore(profile: String): Boolean {
        // Step 1: Start xray.
        if (useXrayHelper) {
            AppLogger.debug("VpnSvc", "Step 1: Starting xray via XrayHelperRuntime (single auth prompt)...")
            // Every config, including those from nextProfiles, is started under the same
            // config.id. On failure, the helper's network changes are undone before ERROR is
            // published.
            val helperResult = XrayRunner.instance.startTunnel(
                profileId = config.id,
                config = profile,
                captureSystemDns = captureSystemDns,
            )
            if (helperResult.isFailure) {
                XrayRunner.instance.cleanupNetwork()
                val errMsg = "Failed to start xray helper: ${VpnController.instance.formatHelperError(helperResult.exceptionOrNull()?.message)}"
                AppLogger.error("VpnSvc", errMsg)
                VpnController.lastErrorMutable.value = errMsg
                VpnController.connectionStateMutable.value = ConnectionState.ERROR
                return false
            }
            AppLogger.debug("VpnSvc", "Step 1: helper attached TUN ${helperResult.getOrNull()}")
        } else {
            // armCriticalSection is called only in TUN mode on Windows, and before startXray,
            // which in TUN mode is also asked to arm the network lock.
            if (connectionMode == ConnectionMode.TUN && PlatformInfo.isWindows()) {
                WinTunService.armCriticalSection()
            }
            // Start xray in-process via libincycore
            AppLogger.debug("VpnSvc", "Step 1: Starting xray in-process via libincycore...")
            val xrayResult = VpnController.instance.startXray(profile, armNetworkLock = connectionMode == ConnectionMode.TUN)
            // The kill switch refuses first without administrator rights: that ends as a TUN start
            // without them does.
            if (xrayResult.exceptionOrNull() is ElevationRequiredException) {
                handleTunFailure(xrayResult.exceptionOrNull())
                return false
            }
            if (xrayResult.isFailure) {
                val errMsg = VpnController.instance.formatXrayError(xrayResult.exceptionOrNull()?.message)
                AppLogger.error("VpnSvc", errMsg)
                VpnController.lastErrorMutable.value = errMsg
                VpnController.connectionStateMutable.value = ConnectionState.ERROR
                return false
            }
        }

        // Step 2: Wait for xray to bind to its SOCKS5 port.
        AppLogger.debug("VpnSvc", "Step 2: Waiting for xray SOCKS5 on :10808...")
        // On timeout, the core that was just started is stopped, so neither the next config in the
        // loop nor the final ERROR leaves it running.
        if (!VpnController.xrayManager.waitForPort()) {
            stopCore()
            val errMsg = "Xray не ответил за 20 сек. Возможно, сервер использует медленный handshake (Reality / Hysteria / Tuic) или антивирус первый раз сканирует файлы приложения. Попробуйте ещё раз или выберите другой сервер."
            AppLogger.error("VpnSvc", errMsg)
            VpnController.lastErrorMutable.value = errMsg
            VpnController.connectionStateMutable.value = ConnectionState.ERROR
            return false
        }
        return true
    }

    private suspend fun stopCore() {
        // Stops whichever runner startCore used, chosen by the same useXrayHelper flag.
        if (useXrayHelper) XrayRunner.instance.killXray() else VpnController.xrayManager.stop()
    }

    /** True when a request to [probeUrl] through the local SOCKS port gets an answer (2xx or 3xx). */
    private fun requestGoesThrough(): Boolean = try {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, socksAddress.substringAfterLast(':').toInt()))
        val connection = URL(probeUrl).openConnection(proxy) as HttpURLConnection
        connection.connectTimeout = probeTimeoutMs
        connection.readTimeout = probeTimeoutMs
        // Redirects are not followed, so a 3xx response counts as a success in itself: a 301
        // passes, while a 404 or a timeout fails.
        connection.instanceFollowRedirects = false
        // disconnect runs even when responseCode throws; that exception then reaches the outer
        // catch, and the result is false.
        try { connection.responseCode in 200..399 } finally { connection.disconnect() }
    } catch (e: Exception) {
        false
    }

    private fun handleTunFailure(err: Throwable?) {
        // An elevation error is not reported as an error: lastError is cleared, the state goes to
        // DISCONNECTED and elevationRequired is raised.
        if (err is ElevationRequiredException) {
            AppLogger.warn("VpnSvc", "TUN needs admin — surfacing elevation flag")
            VpnController.lastErrorMutable.value = null
            VpnController.connectionStateMutable.value = ConnectionState.DISCONNECTED
            VpnController.elevationRequiredMutable.value = true
        } else {
            val errMsg = "Failed to start TUN: ${err?.message}"
            AppLogger.error("VpnSvc", errMsg)
            VpnController.lastErrorMutable.value = errMsg
            VpnController.connectionStateMutable.value = ConnectionState.ERROR
        }
    }

    // Releases an engaged kill-switch when the connect attempt did not succeed.
    private fun releaseEngagedKillSwitch(rollbackOnFailure: Boolean) {
        try {
            // The flag is checked again here even though invoke checks it too; any failure to
            // release is swallowed.
            if (rollbackOnFailure && KillSwitch.isEngaged()) {
                KillSwitch.release().getOrThrow()
            }
        } catch (ignored: Exception) {
        }
    }
}

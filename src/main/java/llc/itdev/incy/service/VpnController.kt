package llc.itdev.incy.service

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.PlatformHooks
import llc.itdev.incy.platform.PlatformInfo

object VpnController {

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
            if (XrayHelper.tunDevice != null) XrayHelper.killXray() else xrayManager.stop()
            // Short pause between stopping the old core and starting the new one.
            delay(300)

            KotlinLog.i("${config.displayName} \u00b7 $mode")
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
                    KotlinLog.e("VpnSvc", errMsg)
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
                    val result = XrayHelper.startTunnel(remark, config.address, captureDns = replaceSystemDns)
                    result.onFailure { e ->
                        lastError.value = "Failed to restart xray helper: ${formatHelperError(e.message)}"
                        connectionState.value = ConnectionState.ERROR
                        return@launch
                    }
                } else {
                    // xray disabled — start xray directly
                    if (mode == ConnectionMode.TUN && PlatformInfo.isWindows()) {
                        WindowsCoreController.prepareTun()
                    }
                    val startResult = startXray(remark, mode == ConnectionMode.TUN)
                    startResult.onFailure { e ->
                        val msg = formatXrayError(e.message)
                        KotlinLog.e("VpnSvc", msg)
                        lastError.value = msg
                        connectionState.value = ConnectionState.ERROR
                        return@launch
                    }
                }

                // Wait for SOCKS5 port to be ready
                val ready = xrayManager.awaitSocksReady()
                if (!ready) {
                    if (xrayEnabled) XrayHelper.killXray() else xrayManager.stop()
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
                            if (xrayEnabled) XrayHelper.killXray() else xrayManager.stop()
                            lastError.value = "TUN setup timed out (60s)"
                            connectionState.value = ConnectionState.ERROR
                            return@launch
                        }
                        if (tunResult.isFailure) {
                            if (xrayEnabled) XrayHelper.killXray() else xrayManager.stop()
                            lastError.value = "Failed to start TUN: ${tunResult.exceptionOrNull()?.message}"
                            connectionState.value = ConnectionState.ERROR
                            return@launch
                        }
                        if (replaceSystemDns && PlatformInfo.isWindows()) {
                            // A failure to capture DNS is only logged. The connection still ends
                            // as CONNECTED.
                            runCatching { (coreController as? WindowsCoreController)?.captureSystemDns("198.18.0.2") }
                                .onFailure { KotlinLog.w("VpnSvc", "captureSystemDns failed: ${it.message}") }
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
                // Any exception thrown during startup also ends in ERROR. Processes started before
                // the throw are not stopped here.
                lastError.value = "Reconnection error: ${e.message}"
                connectionState.value = ConnectionState.ERROR
            }
        }
    }
}

/*
 * Tears down the VPN and resets VpnController's shared state to DISCONNECTED with zeroed traffic
 * stats. The traffic monitor is stopped first on both paths. When the controller reports running,
 * stopTunnel does the teardown. Otherwise each piece is stopped directly: the platform hooks, the
 * TUN manager, the Xray process when a tun device is recorded, the Xray manager, and an engaged
 * kill switch. An exception is printed to stderr and still leaves the state DISCONNECTED, but the
 * active config and stats are left as they were.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.TrafficStats
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.PlatformHooks

internal class DisconnectVpnLambda : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            VpnController.stopTrafficMonitor()
            
            if (VpnController.isRunning) {
                ConnectionHelper.stopTunnel()
                VpnController.setRunning(false)
                VpnController.connectionStateMutable.value = ConnectionState.DISCONNECTED
                VpnController.activeConfig.value = null
                VpnController.trafficStatsMutable.value = TrafficStats()
            } else {
                PlatformHooks.disable()
                VpnController.tunManager.stop()
                if (XrayRunner.tunDevice != null) {
                    XrayRunner.killXray()
                }
                VpnController.xrayManager.stop()
                // A failed kill switch release is only logged as a warning, so the state reset
                // below still runs.
                try {
                    if (KillSwitch.isEngaged()) {
                        KillSwitch.release().getOrThrow()
                        AppLogger.info(tag = "VpnSvc", message = "Kill switch released on disconnect")
                    }
                } catch (e: Exception) {
                    AppLogger.warn(tag = "VpnSvc", message = "Kill switch release failed: ${e.message}")
                }
                VpnController.connectionStateMutable.value = ConnectionState.DISCONNECTED
                VpnController.activeConfig.value = null
                VpnController.elapsedSecondsMutable.value = null
                VpnController.trafficStatsMutable.value = TrafficStats()
            }
        } catch (e: Exception) {
            VpnController.connectionStateMutable.value = ConnectionState.DISCONNECTED
            System.err.println("[VpnServiceManager] Disconnect error: ${e.message}")
        }
    }
}

/*
 * Undoes tunnel setup by sending platform-specific subcommands to XrayRunner.runHelper and
 * clearing state shared on XrayRunner. Each helper call is wrapped in runCatching, so a failed
 * step does not stop later ones, and run returns success in every case. On macOS it sends routes
 * to clean up and then stops the process named by the pid file. On Linux it sends one teardown
 * subcommand with the device and the pid file path.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.platform.CoreController
import llc.itdev.incy.platform.PlatformInfo

class TunnelTeardown {

    suspend fun CoroutineScope.run(): Result<Unit> {
        try {
            // Restore DNS before anything else (skipped on Linux)
            if (!PlatformInfo.isLinux()) {
                runCatching { XrayRunner.runHelper(listOf("dns-restore")) }
            }
            XrayRunner.ready = false
            if (PlatformInfo.isMac()) {
                val serverIp = XrayRunner.serverIp
                val gateway = XrayRunner.gateway
                val tunDevice = XrayRunner.tunDevice
                if (tunDevice != null && serverIp != null) {
                    // Route cleanup runs only when both tunDevice and serverIp are known. A
                    // missing gateway is sent as an empty string, so the extraRoutes that follow
                    // keep their positions.
                    val routeArgs = mutableListOf("route-cleanup", tunDevice, serverIp, gateway ?: "")
                    routeArgs.addAll(XrayRunner.extraRoutes)
                    runCatching { XrayRunner.runHelper(routeArgs) }
                }
                runCatching { XrayRunner.runHelper(listOf("stop-xray-tun", XrayRunner.pidFile.absolutePath)) }
            } else if (PlatformInfo.isLinux()) {
                // If no device was recorded, the default CoreController.TUN_DEVICE is used.
                val tunDevice = XrayRunner.tunDevice ?: CoreController.TUN_DEVICE
                runCatching { XrayRunner.runHelper(listOf("teardown", tunDevice, "8888", "100", XrayRunner.pidFile.absolutePath)) }
            }
            // Clearing the device means a later Linux teardown falls back to the default device.
            XrayRunner.tunDevice = null
        } catch (e: Exception) {
            // Teardown errors are swallowed; the caller always sees success
        }
        return Result.success(Unit)
    }
}

/*
 * Contract for starting and stopping the core, which exposes its running state as a StateFlow
 * along with shared port and tun constants.
 */
package llc.itdev.incy.platform

import kotlinx.coroutines.flow.StateFlow

interface CoreController {
    val isRunning: StateFlow<Boolean>
    suspend fun start(
        socksPort: Int = CoreController.SOCKS_PORT,
        serverAddress: String? = null,
        useFragmentation: Boolean = false,
        logLevel: String = "warn",
        socksUsername: String? = null,
        socksPassword: String? = null,
        preferredIPType: String = "ipv4"
    ): Result<Unit>
    suspend fun stop()
    fun destroy()

    companion object {
        const val LEGACY_TUN_DEVICE = "tun_incy"
        const val TUN_ADDRESS = "198.18.0.1"
        const val TUN_MTU = 8500
        const val SOCKS_PORT = 10808

        // Because this is a getter, the platform check runs on each read: Linux gets
        // LEGACY_TUN_DEVICE and every other platform gets wwan99.
        val TUN_DEVICE: String
            get() = if (PlatformInfo.isLinux) LEGACY_TUN_DEVICE else "wwan99"
    }
}

/*
 * Tracks a running flag for the CoreController contract without driving any process. start ignores
 * its arguments, sets the flag and always succeeds, stop clears the flag, and destroy blocks the
 * calling thread until stop finishes.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import llc.itdev.incy.platform.CoreController

class MacTunManager : CoreController {
    private val runningFlow = MutableStateFlow(false)
    override val isRunning: StateFlow<Boolean> = runningFlow.asStateFlow()

    override suspend fun start(
        socksPort: Int,
        serverAddress: String?,
        useFragmentation: Boolean,
        logLevel: String,
        socksUsername: String?,
        socksPassword: String?,
        preferredIPType: String,
    ): Result<Unit> {
        // Only marks the manager as running; no tunnel is started here.
        runningFlow.value = true
        return Result.success(Unit)
    }

    override suspend fun stop() {
        runningFlow.value = false
    }

    override fun destroy() {
        kotlinx.coroutines.runBlocking { stop() }
    }

    companion object {
        fun getTunDevice(): String {
            // Returns an empty string when XrayRunner has no TUN device name.
            return XrayRunner.instance.tunDevice.orEmpty()
        }
    }
}

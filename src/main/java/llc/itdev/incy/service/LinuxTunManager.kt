/*
 * Implements CoreController for Linux by keeping only a running flag in a StateFlow. start sets
 * the flag true and always succeeds whatever its arguments, and stop sets it false. destroy blocks
 * the calling thread until stop returns.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.platform.CoreController

class LinuxTunManager : CoreController {
    private val _isRunning = MutableStateFlow(false)
    /**
     * Read-only view for observers; only this class writes _isRunning.
     */
    override val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    override suspend fun start(
        socksPort: Int,
        serverAddress: String?,
        useFragmentation: Boolean,
        logLevel: String,
        socksUsername: String?,
        socksPassword: String?,
        preferredIPType: String
    ): Result<Unit> {
        // Only tracks the running state; no TUN device is set up here.
        _isRunning.value = true
        return Result.success(Unit)
    }

    override suspend fun stop() {
        _isRunning.value = false
    }

    override fun destroy() {
        // runBlocking lets the non-suspending destroy call the suspending stop.
        runBlocking { stop() }
    }
}

package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.CoreController

internal class DelayedStartVpnLambda(
    private val config: VLESSConfig,
    private val allowPrivateNetworks: Boolean,
    private val proxyHost: String,
    private val proxyPort: String,
    private val proxyVersion: String,
    private val connectionId: String,
    private val routingMode: String
) : suspend (CoroutineScope) -> Result<Unit> {
    /**
     * Restarts the tunnel with new settings; the stop's outcome is not checked before the start.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        // Stop the tunnel and pause briefly before starting it again
        VpnController.tunManager.stop()
        // The 300 ms pause separates the stop from the next start.
        delay(300L)
        // The same start as the plain one: the local proxy port and the server.
        return VpnController.tunManager.start(
            socksPort = proxyPort.toIntOrNull() ?: CoreController.SOCKS_PORT,
            serverAddress = config.address,
        )
    }
}

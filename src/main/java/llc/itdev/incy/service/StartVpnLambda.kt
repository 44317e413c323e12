package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.CoreController

/**
 * Starts the platform's TUN side for the server of [config], on the local SOCKS port of
 * [socksAddress] ("host:port").
 */
internal class StartVpnLambda(
    private val config: VLESSConfig,
    private val tunEnabled: Boolean,
    private val proxyHost: String,
    private val socksAddress: String,
    private val dnsServer: String,
    private val proxyExceptions: String,
) : suspend (CoroutineScope) -> Result<Unit> {
    /**
     * The result from the tunnel start is returned as is; no connection state is changed here.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = VpnController.tunManager.start(
        socksPort = socksAddress.substringAfterLast(':').toIntOrNull() ?: CoreController.SOCKS_PORT,
        serverAddress = config.address,
    )
}

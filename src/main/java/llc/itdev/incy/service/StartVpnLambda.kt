package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Constructor arguments are passed to the tunnel start by position, not by name; each one maps to
 * a differently named parameter.
 */
internal class StartVpnLambda(
    private val config: VLESSConfig,
    private val externalRunningSocksPort: Boolean,
    private val externalSocksHost: String,
    private val externalSocksPort: String,
    private val externalSocksVersion: String,
    private val externalLoggingEnabled: String,
    private val externalLogLevel: String
) : suspend (CoroutineScope) -> Result<Unit> {
    /**
     * The result from the tunnel start is returned as is; no connection state is changed here.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = VpnServiceManager.tunManager.start(
        address = config.host,
        agreeOnEmptyLog = externalRunningSocksPort,
        vlessFlow = externalSocksHost,
        fingerprint = externalSocksPort,
        tunnelType = externalSocksVersion,
        useMasque = externalLoggingEnabled,
        logLevel = externalLogLevel
    )
}

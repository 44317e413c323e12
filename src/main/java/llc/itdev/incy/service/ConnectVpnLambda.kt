package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Runs one connect attempt and always leaves the state as CONNECTED, ERROR or DISCONNECTED; every
 * failure path also clears the active config.
 */
internal class ConnectVpnLambda(
    private val config: VLESSConfig
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // OpenConnect goes through the fetch handler before connecting
            val fetchCb =
                if (config.protocol == ProxyProtocol.OPENCONNECT) VpnServiceManager.fetchHandler else null
            // Non-OpenConnect configs get an empty string, not null, so they skip the cancel
            // branch and connect with an empty server URL.
            val fetchedUrl: String? = if (fetchCb != null) {
                ConnectionHelper.connectWithFetch(config = config) { label, servers ->
                    fetchCb(label, servers)
                }
            } else ""

            // A null result from the fetch step is treated as a cancel, not an error: no error
            // message is set.
            if (fetchedUrl == null) {
                VpnServiceManager._connectionState.value = ConnectionState.DISCONNECTED
                VpnServiceManager._activeConfig.value = null
                return
            }

            val error = ConnectionHelper.connectToServer(config = config, serverUrl = fetchedUrl)
            if (error != null) {
                VpnServiceManager._lastError.value = error
                VpnServiceManager._connectionState.value = ConnectionState.ERROR
                VpnServiceManager._activeConfig.value = null
            } else {
                // The running flag is set before CONNECTED is published, so a disconnect that
                // observes CONNECTED takes the tunnel-stop branch.
                VpnServiceManager.setRunning(true)
                VpnServiceManager._connectionState.value = ConnectionState.CONNECTED
                VpnServiceManager.startLatencyTimer()
            }
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception carries none, so the last error is
            // never null after a throw.
            val errMsg = e.message ?: "Ошибка подключения"
            VpnServiceManager._lastError.value = errMsg
            VpnServiceManager._connectionState.value = ConnectionState.ERROR
            VpnServiceManager._activeConfig.value = null
        }
    }
}

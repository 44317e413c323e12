/*
 * Runs one VPN connect attempt for a config and publishes the outcome through VpnController's
 * shared state. When a fetch handler is set, connectWithFetch first yields the server URL and
 * relays each label and server list to that handler. A null URL ends the attempt as DISCONNECTED
 * with no error. Otherwise connectToServer runs; a returned error or any thrown exception sets
 * ERROR and clears the active config, while success marks the controller running, sets CONNECTED
 * and starts the traffic monitor.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig

internal class ConnectVpnLambda(
    private val config: VLESSConfig
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // OpenConnect goes through the fetch handler before connecting
            val fetchCb =
                if (config.protocol == ProxyProtocol.OPENCONNECT) VpnController.fetchHandler else null
            // Without the fetch step the URL is an empty string, not null, so only a null from
            // connectWithFetch can reach the early return below.
            val fetchedUrl: String? = if (fetchCb != null) {
                ConnectionHelper.connectWithFetch(config = config) { label, servers ->
                    fetchCb(label, servers)
                }
            } else ""

            if (fetchedUrl == null) {
                VpnController.connectionStateMutable.value = ConnectionState.DISCONNECTED
                VpnController.activeConfig.value = null
                return
            }

            val error = ConnectionHelper.connectToServer(config = config, serverUrl = fetchedUrl)
            if (error != null) {
                VpnController.lastErrorMutable.value = error
                VpnController.connectionStateMutable.value = ConnectionState.ERROR
                VpnController.activeConfig.value = null
            } else {
                VpnController.setRunning(true)
                VpnController.connectionStateMutable.value = ConnectionState.CONNECTED
                VpnController.startCoreTrafficMonitor()
            }
        } catch (e: Exception) {
            // An exception without a message falls back to a fixed text, so lastError is never set
            // to null here.
            val errMsg = e.message ?: "Ошибка подключения"
            VpnController.lastErrorMutable.value = errMsg
            VpnController.connectionStateMutable.value = ConnectionState.ERROR
            VpnController.activeConfig.value = null
        }
    }
}

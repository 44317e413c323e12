package llc.itdev.incy

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.platform.Notifier
import llc.itdev.incy.service.VpnController

/**
 * A desktop notice for each change of the connection: connected (the server's name), disconnected
 * after a connection, and an error (its text).
 */
class ConnectionNoticeCollector(private val notifier: Notifier) : FlowCollector<ConnectionState> {
    private var connected = false

    override suspend fun emit(value: ConnectionState) {
        when {
            value == ConnectionState.CONNECTED -> VpnController.activeConfig.value?.let { notifier.showConnected(it.displayName) }
            value == ConnectionState.DISCONNECTED && connected -> notifier.showDisconnected()
            value == ConnectionState.ERROR -> VpnController.lastError.value?.let { notifier.showError(it) }
        }
        connected = value == ConnectionState.CONNECTED
    }
}

package llc.itdev.incy

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.service.VpnController

/**
 * Records each connection's time in the statistics when it ends: when the state leaves CONNECTED,
 * the session ran from [VpnController.connectedAt] until now.
 */
class SessionTimeCollector(private val preferences: PreferencesManager) : FlowCollector<ConnectionState> {
    private var connected = false

    override suspend fun emit(value: ConnectionState) {
        if (value == ConnectionState.CONNECTED) {
            connected = true
        } else if (connected) {
            connected = false
            VpnController.connectedAt.value?.let { preferences.recordSession(it, System.currentTimeMillis()) }
        }
    }
}

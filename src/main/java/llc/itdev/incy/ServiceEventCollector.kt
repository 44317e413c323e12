/*
 * Turns each service event into a user notification, and for provider-disabled features also
 * switches off the matching stored preference first.
 */
package llc.itdev.incy

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.ui.qrshare.notification.QrShareNotifier
import llc.itdev.incy.service.ServiceEvent
import llc.itdev.incy.service.TransportTweak

class ServiceEventCollector(private val preferences: PreferencesManager) : FlowCollector<ServiceEvent?> {
    override suspend fun emit(value: ServiceEvent?) {
        val state = value
        // Success, routing-imported and backup events show a plain notice, VpnAction uses the
        // action style and Error the error style.
        when (state) {
            is ServiceEvent.Success -> QrShareNotifier.show(state.message)
            is ServiceEvent.RoutingImported -> QrShareNotifier.show(state.message)
            is ServiceEvent.RoutingDisabled -> {
                // The preference is written before the notice, so the stored setting already
                // reflects the change when it is shown.
                preferences.setRoutingEnabled(false)
                QrShareNotifier.show(state.message)
            }
            is ServiceEvent.TransportDisabled -> {
                // Each tweak clears its own preference and shows fixed text, for example MUX turns
                // off mux.
                when (state.tweak) {
                    TransportTweak.MUX -> {
                        preferences.setMuxEnabled(false)
                        QrShareNotifier.show("Mux disabled by provider")
                    }
                    TransportTweak.NOISES -> {
                        preferences.setNoisesEnabled(false)
                        QrShareNotifier.show("Noises disabled by provider")
                    }
                }
            }
            is ServiceEvent.BackupReceived -> QrShareNotifier.show(state.message)
            is ServiceEvent.VpnAction -> QrShareNotifier.showAction(state.message)
            is ServiceEvent.Error -> QrShareNotifier.showError(state.message)
            // A null event does nothing.
            null -> {}
        }
    }
}

/*
 * Closed set of outcomes the deep-link handler reports, so a when over it must cover all seven
 * cases; each carries a display message except TransportDisabled, which names the disabled
 * transport tweak.
 */
package llc.itdev.incy.service

import llc.itdev.incy.domain.model.RoutingProfile

sealed class ServiceEvent {
    data class VpnAction(val message: String) : ServiceEvent()
    data class Success(val message: String) : ServiceEvent()
    data class Error(val message: String) : ServiceEvent()
    data class BackupReceived(val message: String) : ServiceEvent()
    data class RoutingDisabled(val message: String) : ServiceEvent()
    data class RoutingImported(val message: String, val profile: RoutingProfile) : ServiceEvent()
    data class TransportDisabled(val tweak: TransportTweak) : ServiceEvent()
}

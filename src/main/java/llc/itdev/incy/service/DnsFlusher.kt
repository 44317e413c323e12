/*
 * Clears the Windows DNS resolver cache through the owning service.
 */
package llc.itdev.incy.service

internal class DnsFlusher(private val owner: WinTunService) {
    fun run() { owner.runRouteCommand("ipconfig", "/flushdns") }
}

/*
 * User notifications, with a generic message carrying an urgency plus connection-state shortcuts.
 */
package llc.itdev.incy.platform

interface Notifier {
    fun showNotification(title: String, message: String, urgency: String = "normal")
    fun showConnected(serverName: String)
    fun showDisconnected()
    fun showError(message: String)
}

package llc.itdev.incy.platform

import java.awt.SystemTray
import java.awt.TrayIcon

/**
 * Desktop notification system using AWT SystemTray.
 *
 * @see Notifier
 */
object DesktopNotifier : Notifier {

    /**
     * Show a desktop notification.
     * Uses the system tray to display a pop-up message.
     */
    override fun showNotification(title: String, message: String, urgency: String) {
        try {
            // With no tray support or no tray icon, this falls through to stderr output.
            if (SystemTray.isSupported()) {
                val trayIcons = SystemTray.getSystemTray().trayIcons
                if (trayIcons.isNotEmpty()) {
                    // Unknown urgency values, including the interface default, map to NONE.
                    val messageType = when (urgency) {
                        "critical" -> TrayIcon.MessageType.ERROR
                        "low" -> TrayIcon.MessageType.INFO
                        else -> TrayIcon.MessageType.NONE
                    }
                    // The message goes through the first registered tray icon; nothing here
                    // creates one.
                    trayIcons[0].displayMessage(title, message, messageType)
                    return
                }
            }
            // Fallback: simple console output
            System.err.println("[Notification] $title: $message")
        } catch (e: Exception) {
            // Notifications are non-critical — fall back to console output
            System.err.println("[Notification] $title: $message")
        }
    }

    override fun showConnected(serverName: String) {
        showNotification("INCY Connected", "Connected to $serverName")
    }

    override fun showDisconnected() {
        showNotification("INCY Disconnected", "VPN connection stopped")
    }

    override fun showError(message: String) {
        showNotification("INCY Error", message, urgency = "critical")
    }
}

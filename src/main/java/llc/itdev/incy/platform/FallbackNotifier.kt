/*
 * Each notice becomes one command run directly, without a shell, and counts as shown only when
 * that command exits with 0 within five seconds; the three event methods all pass through
 * showNotification with fixed titles.
 */
package llc.itdev.incy.platform

import java.util.concurrent.TimeUnit

/**
 * Notifier off Windows: `osascript` on macOS, `notify-send` (urgency low/normal/critical)
 * elsewhere. When neither can show it, the notice goes to stderr, as in [DesktopNotifier].
 */
object FallbackNotifier : Notifier {

    override fun showNotification(title: String, message: String, urgency: String) {
        val cmd = if (PlatformInfo.isMac) {
            // Backslashes are escaped before quotes so the added escapes are not doubled: He said
            // "hi" becomes "He said \"hi\"".
            fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            listOf("osascript", "-e", "display notification ${quote(message)} with title ${quote(title)}")
        } else {
            listOf("notify-send", "-a", "INCY", "-u", urgency, title, message)
        }
        val shown = try {
            val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
            // Reads the output to its end first, so a full pipe cannot stall the command.
            process.inputStream.readAllBytes()
            process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0
        } catch (_: Exception) {
            false
        }
        if (!shown) System.err.println("[Notification] $title: $message")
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

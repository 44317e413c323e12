package llc.itdev.incy

import androidx.compose.runtime.State
import java.awt.SystemTray
import java.awt.Taskbar
import java.awt.TrayIcon
import javax.imageio.ImageIO
import llc.itdev.incy.service.AppLogger

internal suspend fun loadIcon(iconNameState: State<String>) {
    try {
        // "default" maps to the first numbered icon; any other name is used as the file stem under
        // icons/.
        val iconName = if (iconNameState.value == "default") "icons/icon_1.png" else "icons/${iconNameState.value}.png"
        // Fall back to the bundled generic icon when the selected one is missing
        val iconStream = Thread.currentThread().contextClassLoader
            .getResourceAsStream(iconName)
            ?: Thread.currentThread().contextClassLoader.getResourceAsStream("icon.png")

        // If neither resource exists, nothing is set; read and taskbar errors are swallowed below.
        iconStream?.use { stream ->
            val icon = ImageIO.read(stream)
            // ImageIO.read returns null for unrecognised image formats.
            if (icon != null) {
                Taskbar.getTaskbar().setIconImage(icon)
            }
        }
    } catch (e: Exception) {
    }
}

/** The tray icon DesktopNotifier shows its notices through: the window's first icon. */
internal fun addTrayIcon() {
    try {
        // Without a tray nothing is added; a failure is logged and the start goes on.
        if (!SystemTray.isSupported()) return
        val icon = Thread.currentThread().contextClassLoader.getResourceAsStream("icons/icon_1.png")?.use { ImageIO.read(it) } ?: return
        SystemTray.getSystemTray().add(TrayIcon(icon, "INCY").apply { isImageAutoSize = true })
    } catch (e: Exception) {
        AppLogger.warn("Tray", "No tray icon for notices: ${e.message}")
    }
}

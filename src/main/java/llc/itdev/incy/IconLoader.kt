package llc.itdev.incy

import androidx.compose.runtime.State
import java.awt.Taskbar
import javax.imageio.ImageIO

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

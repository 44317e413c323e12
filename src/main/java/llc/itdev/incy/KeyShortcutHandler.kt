/*
 * Handles Ctrl or Meta key presses on key-down, routing K and R to the import service's shortcut
 * methods.
 */
package llc.itdev.incy

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import llc.itdev.incy.ui.importer.ImportService

class KeyShortcutHandler(private val service: ImportService) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events and presses without Ctrl or Meta return false, for example a plain K.
        if (!((event.isCtrlPressed || event.isMetaPressed) && event.type == KeyEventType.KeyDown)) {
            return false
        }
        // Returning true marks the event consumed; other keys return false so they propagate.
        return if (event.key == Key.K) {
            service.onShortcutK()
            true
        } else if (event.key == Key.R) {
            service.onShortcutR()
            true
        } else {
            false
        }
    }
}

/*
 * Maps Enter key presses to view-model imports, and the returned lambda tells Compose whether the
 * event was consumed.
 */
package llc.itdev.incy.keyboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import llc.itdev.incy.importer.ConfigImportViewModel

// Consumes Enter key-down events while not loading; imports only when enabled.
@Composable
internal fun rememberEnterKeyHandler(
    viewModel: ConfigImportViewModel,
    importOnEnter: Boolean,
    loading: Boolean
): (KeyEvent) -> Boolean {
    // The lambda is keyed on all three inputs, so it is rebuilt when they change rather than
    // reading stale loading or flag values.
    return remember(viewModel, importOnEnter, loading) {
        { event: KeyEvent ->
            if (event.key == Key.Enter && event.type == KeyEventType.KeyDown && !loading) {
                if (importOnEnter) viewModel.importText()
                // The event is consumed even when nothing is imported, so Enter never passes on to
                // other handlers.
                true
            } else false
        }
    }
}

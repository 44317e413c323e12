/*
 * Clears the minimized flag when isFocusedState reports focus, but only if the action was built
 * active and with wasMinimized set; otherwise run changes nothing.
 */
package llc.itdev.incy

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class FocusRestoreAction(
    private val isActive: Boolean,
    private val wasMinimized: Boolean,
    private val focusState: State<Boolean>,
    private val minimizedState: MutableState<Boolean>
) {
    fun run() {
        if (isFocusedState(focusState)) {
            if (isActive && wasMinimized) {
                setMinimizedState(minimizedState, false)
            }
        }
    }
}

/*
 * Reacts to each show request by setting the minimized flag, un-minimizing the window and raising
 * the restore counter that WindowRaiser checks.
 */
package llc.itdev.incy

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.FlowCollector

class ShowCollector(
    private val windowState: WindowState,
    private val minimizedState: MutableState<Boolean>,
    private val restoreCount: MutableState<Int>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        setMinimizedState(minimizedState, true)
        windowState.isMinimized = false
        val i = restoreCountOf(restoreCount)
        // For example, a first request moves the count from 0 to 1.
        setRestoreCount(restoreCount, i + 1)
    }
}

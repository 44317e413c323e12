/*
 * Feeds every show request from SingleInstance into a ShowCollector sharing this window's state;
 * run suspends for as long as that collection lasts.
 */
package llc.itdev.incy

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import llc.itdev.incy.service.SingleInstance

class ShowWatcher(
    private val windowState: WindowState,
    private val minimizedState: MutableState<Boolean>,
    private val restoreCount: MutableState<Int>
) {
    suspend fun run() {
        SingleInstance.shows.collect(ShowCollector(windowState, minimizedState, restoreCount))
    }
}

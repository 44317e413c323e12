/*
 * Brings the window forward once at least one show request has been counted, with an extra
 * always-on-top step on Windows.
 */
package llc.itdev.incy

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import llc.itdev.incy.platform.PlatformInfo

class WindowRaiser(
    private val windowScope: FrameWindowScope,
    private val restoreCount: MutableState<Int>
) {
    fun run() {
        // A count of 0, as before any show request, leaves the window alone.
        if (restoreCountOf(restoreCount) > 0) {
            if (PlatformInfo.isWindows()) {
                // Briefly pinning the window on top lets Windows bring it to the front
                windowScope.window.isAlwaysOnTop = true
                windowScope.window.toFront()
                windowScope.window.requestFocus()
                // Unpinning right after keeps the window from staying above other apps.
                windowScope.window.isAlwaysOnTop = false
            } else {
                windowScope.window.toFront()
                windowScope.window.requestFocus()
            }
        }
    }
}

/*
 * Returned from a Compose DisposableEffect, it detaches the given focus listener from the window
 * when the effect is disposed.
 */
package llc.itdev.incy

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

class WindowFocusDisposable(
    private val windowScope: FrameWindowScope,
    private val focusListener: WindowFocusHandler
) : DisposableEffectResult {
    override fun dispose() {
        windowScope.window.removeWindowFocusListener(focusListener)
    }
}

/*
 * Makes the window's AWT background match the theme colour and requests a transparent title bar;
 * any error is ignored.
 */
package llc.itdev.incy

import androidx.compose.ui.window.FrameWindowScope
import llc.itdev.incy.ui.theme.ThemeSettings

internal suspend fun applyWindowBackground(theme: ThemeSettings, windowScope: FrameWindowScope) {
    try {
        val bgColor = theme.backgroundColor()

        // Float channels from 0 to 1 scale to AWT's 0 to 255 ints; toInt truncates, so 0.5 gives
        // 127.
        val awtColor = java.awt.Color(
            (bgColor.red * 255).toInt(),
            (bgColor.green * 255).toInt(),
            (bgColor.blue * 255).toInt()
        )

        val rootPane = windowScope.window.rootPane

        if (rootPane != null) {
            rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
        }
        windowScope.window.background = awtColor
    } catch (e: Exception) {}
}

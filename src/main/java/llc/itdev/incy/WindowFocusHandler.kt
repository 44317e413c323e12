/*
 * Forwards AWT window focus gains and losses to AppLog as a true or false focused flag.
 */
package llc.itdev.incy

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import llc.itdev.incy.ui.state.AppLog

class WindowFocusHandler : WindowFocusListener {
    override fun windowGainedFocus(e: WindowEvent?) = AppLog.setFocused(true)
    override fun windowLostFocus(e: WindowEvent?) = AppLog.setFocused(false)
}

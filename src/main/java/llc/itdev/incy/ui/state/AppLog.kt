package llc.itdev.incy.ui.state

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import llc.itdev.incy.service.AppLogger

/** The window's focus, as the focus listener reports it, and the log that UI code writes to. */
object AppLog {
    private val focusedState = mutableStateOf(false)
    val focused: State<Boolean> get() = focusedState

    fun setFocused(value: Boolean) {
        focusedState.value = value
    }

    val logger = Logger

    object Logger {
        fun log(tag: String, message: String) = AppLogger.info(tag, message)
    }
}

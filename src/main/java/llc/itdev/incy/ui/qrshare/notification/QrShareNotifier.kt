package llc.itdev.incy.ui.qrshare.notification

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import llc.itdev.incy.presentation.theme.LocalThemeSettings
import llc.itdev.incy.service.AppLogger

/** The notice shown at the foot of the window: a result, a connection action or an error. */
object QrShareNotifier {

    enum class Kind { INFO, ACTION, ERROR }

    /** [id] tells two notices with the same text apart, so each one gets its own time on screen. */
    data class Notice(val message: String, val kind: Kind, val id: Long)

    private val mutableNotice = MutableStateFlow<Notice?>(null)
    val notice: StateFlow<Notice?> = mutableNotice
    private var nextId = 0L

    fun show(message: String) = post(message, Kind.INFO)

    fun showAction(message: String) = post(message, Kind.ACTION)

    fun showError(message: String) = post(message, Kind.ERROR)

    fun dismiss(notice: Notice) {
        mutableNotice.compareAndSet(notice, null)
    }

    private fun post(message: String, kind: Kind) {
        AppLogger.info("Notice", "$kind: $message")
        mutableNotice.value = Notice(message, kind, synchronized(this) { ++nextId })
    }
}

/** The current notice, if any; it goes after five seconds or on a click. */
@Composable
fun QrShareNotice() {
    val theme = LocalThemeSettings.current
    val notice = QrShareNotifier.notice.collectAsState().value ?: return
    LaunchedEffect(notice) {
        delay(5_000)
        QrShareNotifier.dismiss(notice)
    }
    val color = when (notice.kind) {
        QrShareNotifier.Kind.INFO -> theme.success
        QrShareNotifier.Kind.ACTION -> theme.primary
        QrShareNotifier.Kind.ERROR -> theme.error
    }
    Text(
        notice.message,
        color = theme.textPrimary,
        modifier = Modifier.fillMaxWidth().background(color).clickable { QrShareNotifier.dismiss(notice) }.padding(12.dp)
    )
}

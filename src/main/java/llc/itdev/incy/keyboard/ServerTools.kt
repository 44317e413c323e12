package llc.itdev.incy.keyboard

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.importer.ConfigImportViewModel
import llc.itdev.incy.presentation.theme.LocalThemeSettings
import llc.itdev.incy.qrshare.QrShare
import llc.itdev.incy.qrshare.ServerLink
import org.koin.java.KoinJavaComponent

/** A page that the tool buttons of Home and Servers open in place of the screen. */
sealed class ToolPage {
    object Logs : ToolPage()
    object Stats : ToolPage()
    class Qr(val title: String, val source: String) : ToolPage()
}

/** The open tool page, and the speed tests of the servers, whose delays the view model keeps. */
object ServerTools {
    var page by mutableStateOf<ToolPage?>(null)
    /** Ids of the servers whose test runs. */
    var testing by mutableStateOf<Set<String>>(emptySet())
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val viewModel: ConfigImportViewModel get() = KoinJavaComponent.get(ConfigImportViewModel::class.java)

    fun speedTest(servers: List<VLESSConfig>) {
        val ids = servers.map { it.id }.toSet()
        testing = testing + ids
        scope.launch {
            try {
                viewModel.testServers(servers)
            } finally {
                testing = testing - ids
            }
        }
    }
}

/** Shows the open tool page; false when none is open and the screen shows itself. */
@Composable
fun ToolPageContent(): Boolean {
    val page = ServerTools.page ?: return false
    val close = { ServerTools.page = null }
    when (page) {
        ToolPage.Logs -> LogsScreen(close)
        ToolPage.Stats -> StatsScreen(close)
        is ToolPage.Qr -> QrShareDialog(page.title, page.source, close)
    }
    return true
}

/** "120 ms", "local", "failed"; "…" while the test runs, nothing before the first. */
@Composable
fun DelayText(server: VLESSConfig) {
    val theme = LocalThemeSettings.current
    val latency by remember { ServerTools.viewModel.latency }.collectAsState()
    val (text, color) = when {
        server.id in ServerTools.testing -> "…" to theme.textHint
        server.id !in latency -> return
        else -> when (val ms = latency[server.id]) {
            null -> "failed" to theme.error
            -1 -> "local" to theme.textSecondary
            else -> "$ms ms" to theme.success
        }
    }
    Text(text, color = color, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp))
}

/** One tool button: the screen's cached icon beside its label. */
@Composable
fun ToolButton(icon: @Composable () -> Unit, label: String, onClick: () -> Unit) {
    val theme = LocalThemeSettings.current
    TextButton(onClick = onClick, colors = ButtonDefaults.textButtonColors(contentColor = theme.primary)) {
        icon()
        Spacer(Modifier.width(4.dp))
        Text(label, color = theme.primary, fontSize = 12.sp)
    }
}

/** A server's delay with Speed (test it), QR and Copy of its link. */
@Composable
fun ServerToolsRow(
    server: VLESSConfig,
    speedIcon: @Composable () -> Unit,
    qrIcon: @Composable () -> Unit,
    copyIcon: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        DelayText(server)
        ToolButton(speedIcon, "Speed") { ServerTools.speedTest(listOf(server)) }
        val link = ServerLink.of(server) ?: return@Row
        ToolButton(qrIcon, "QR") { ServerTools.page = ToolPage.Qr(server.displayName, link) }
        ToolButton(copyIcon, "Copy") { QrShare.copyToClipboard(link) }
    }
}

/** QR and Copy of a subscription's URL, unless the provider hides it. */
@Composable
fun SubscriptionShareRow(subscription: Subscription, qrIcon: @Composable () -> Unit, copyIcon: @Composable () -> Unit) {
    if (subscription.hideUrl) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        ToolButton(qrIcon, "QR") {
            ServerTools.page = ToolPage.Qr(subscription.displayName, QrShare.resolveSubscriptionUrl(subscription))
        }
        ToolButton(copyIcon, "Copy") { QrShare.copyToClipboard(QrShare.resolveSubscriptionUrl(subscription)) }
    }
}

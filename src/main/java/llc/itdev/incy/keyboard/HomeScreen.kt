/*
 * Builds the main screen unless a tool page is open, in which case that page is drawn instead and
 * nothing below runs. It collects VpnController's connection state, last error, traffic, elapsed
 * time and elevation flag, plus the service's selected config and UpdateChecker's offer, and lays
 * them out as items of one LazyColumn separated by the shared spacers of HomeScreenComposables.
 * The Logs and Stats buttons only set ServerTools.page, and ToolPageContent picks that up on the
 * next composition. Connect and Disconnect go to VpnController, and Add content goes back to the
 * caller through onAddContent.
 */
package llc.itdev.incy.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.platform.WindowsElevation
import llc.itdev.incy.presentation.theme.LocalThemeSettings
import llc.itdev.incy.service.UpdateChecker
import llc.itdev.incy.ui.importer.ImportService
import llc.itdev.incy.service.VpnController

@Composable
fun HomeScreen(service: ImportService, onAddContent: () -> Unit) {
    val theme = LocalThemeSettings.current
    // Logs, Stats and QR open in place of Home.
    if (ToolPageContent()) return
    // These collectors sit after the early return, so while a tool page is shown Home collects
    // none of these flows.
    val state by VpnController.connectionState.collectAsState()
    val error by VpnController.lastError.collectAsState()
    val traffic by VpnController.trafficStats.collectAsState()
    val elapsed by VpnController.elapsedSecondsMutable.collectAsState()
    val elevationRequired by VpnController.elevationRequiredMutable.collectAsState()
    LazyColumn(Modifier.fillMaxSize().background(theme.background).padding(20.dp)) {
        // Item content is a LazyItemScope lambda; passing the object's stored lambdas reuses one
        // instance per slot.
        item(content = HomeScreenComposables.firstItemSpacer)
        item { Text("INCY", color = theme.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
        item {
            // The update offer, once UpdateChecker found a newer version for this platform.
            val update = UpdateChecker.state.collectAsState().value ?: return@item
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${update.name} is available", color = theme.textPrimary, modifier = Modifier.weight(1f))
                TextButton(onClick = UpdateChecker::openDownloadPage) { Text("Download", color = theme.primary) }
                TextButton(onClick = UpdateChecker::consumeUpdate) { Text("Later", color = theme.textSecondary) }
            }
        }
        item(content = HomeScreenComposables.largeItemSpacer)
        item {
            // The selected server, as the Servers screen or an import chose it.
            val selected = service.selectedConfig.collectAsState().value
            Column(Modifier.fillMaxWidth().background(theme.surface, RoundedCornerShape(12.dp)).padding(16.dp)) {
                Text("Server", color = theme.textHint, fontSize = 12.sp)
                if (selected == null) {
                    Text("No server selected", color = theme.textSecondary, fontSize = 15.sp)
                } else {
                    Text(selected.displayName, color = theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Protocol name, a middle dot, then address and port, for example a protocol
                    // name followed by host:443.
                    Text("${selected.protocol.name} \u00b7 ${selected.address}:${selected.port}", color = theme.textSecondary, fontSize = 13.sp)
                }
            }
        }
        item(content = HomeScreenComposables.secondItemSpacer)
        item {
            // Only CONNECTED and ERROR get their own colour; every other state uses the secondary
            // text colour.
            val color = when (state) {
                ConnectionState.CONNECTED -> theme.success
                ConnectionState.ERROR -> theme.error
                else -> theme.textSecondary
            }
            // The enum constant's name is shown as it stands, for example CONNECTED.
            Text(state.name, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The last error shows whenever it is non-null, whatever the current state.
            error?.let { Text(it, color = theme.error, fontSize = 12.sp) }
            // TUN needs administrator rights (Windows): the app starts again elevated.
            if (elevationRequired) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("TUN mode needs administrator rights", color = theme.error, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { WindowsElevation.relaunchAsAdmin() }) { Text("Restart as administrator", color = theme.primary) }
                }
            }
        }
        item {
            // Speed, QR and Copy of the selected server; the log and the statistics.
            val selected = service.selectedConfig.collectAsState().value
            selected?.let {
                // With no server selected there is no Speed, QR or Copy row, but Logs and Stats
                // below still show.
                ServerToolsRow(it, HomeScreenComposables.speedIcon, HomeScreenComposables.qrCodeIcon, HomeScreenComposables.copyIcon)
            }
            Row {
                // Setting the page makes ToolPageContent return true on the next composition, so
                // Home is replaced by that page.
                ToolButton(HomeScreenComposables.descriptionIcon, "Logs") { ServerTools.page = ToolPage.Logs }
                // emptyContent draws nothing, so the Stats button shows only its label and the
                // 4.dp spacer.
                ToolButton(HomeScreenComposables.emptyContent, "Stats") { ServerTools.page = ToolPage.Stats }
            }
        }
        item(content = HomeScreenComposables.mediumItemSpacer)
        item {
            // One isActive check picks the action, the label and the colour, so the button always
            // names what a tap will do.
            Button(
                onClick = { if (state.isActive) VpnController.disconnect() else VpnController.connect() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = if (state.isActive) theme.surface else theme.primary)
            ) {
                Text(if (state.isActive) "Disconnect" else "Connect", color = theme.textPrimary)
            }
        }
        item(content = HomeScreenComposables.thirdItemSpacer)
        item {
            // Bytes sent and received since connect, and the time connected.
            CompositionLocalProvider(LocalContentColor provides theme.textSecondary) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    HomeScreenComposables.arrowUpwardIcon()
                    Text(formatBytes(traffic.cumulativeUpload), color = theme.textSecondary, fontSize = 12.sp)
                    HomeScreenComposables.arrowDownwardIcon()
                    Text(formatBytes(traffic.cumulativeDownload), color = theme.textSecondary, fontSize = 12.sp)
                    HomeScreenComposables.scheduleIcon()
                    // A null elapsed time shows as 00:00:00.
                    Text(formatDuration(elapsed ?: 0), color = theme.textSecondary, fontSize = 12.sp)
                }
            }
        }
        item(content = HomeScreenComposables.fourthItemSpacer)
        item {
            Button(
                onClick = onAddContent,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = theme.primary, contentColor = Color.White),
            ) { Text("Add content") }
        }
    }
}

/**
 * Binary units: 1023 gives "1023 B", 1536 gives "1.5 KB", and 5242880 gives "5.0 MB". The decimal
 * separator follows the default locale, since String.format uses it.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
}

/**
 * Hours are not wrapped: 3725 s gives 01:02:05, and 360000 s gives 100:00:00.
 */
private fun formatDuration(seconds: Long): String = "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)

package llc.itdev.incy.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.LocalThemeSettings
import llc.itdev.incy.service.UpdateChecker
import llc.itdev.incy.ui.importer.ImportService

@Composable
fun HomeScreen(service: ImportService, onAddContent: () -> Unit) {
    val theme = LocalThemeSettings.current
    LazyColumn(Modifier.fillMaxSize().background(theme.background).padding(20.dp)) {
        item(content = HomeScreenComposableSingletonsKt.firstItemSpacer)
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
        item(content = HomeScreenComposableSingletonsKt.largeItemSpacer)
        item {
            // The selected server, as the Servers screen or an import chose it.
            val selected = service.selectedConfig.collectAsState().value
            Column(Modifier.fillMaxWidth().background(theme.surface, RoundedCornerShape(12.dp)).padding(16.dp)) {
                Text("Server", color = theme.textHint, fontSize = 12.sp)
                if (selected == null) {
                    Text("No server selected", color = theme.textSecondary, fontSize = 15.sp)
                } else {
                    Text(selected.displayName, color = theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("${selected.protocol.name} \u00b7 ${selected.address}:${selected.port}", color = theme.textSecondary, fontSize = 13.sp)
                }
            }
        }
        item(content = HomeScreenComposableSingletonsKt.mediumItemSpacer)
        item {
            Button(
                onClick = onAddContent,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = theme.primary, contentColor = Color.White),
            ) { Text("Add content") }
        }
    }
}

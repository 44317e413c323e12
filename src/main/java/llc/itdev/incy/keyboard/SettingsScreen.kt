package llc.itdev.incy.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.RoutingProfileRepository
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.platform.PlatformInfo
import llc.itdev.incy.platform.WindowsAutostartManager
import llc.itdev.incy.presentation.theme.LocalThemeSettings
import org.koin.java.KoinJavaComponent

@Composable
fun SettingsScreen() {
    val theme = LocalThemeSettings.current
    val routing = remember { KoinJavaComponent.get<RoutingProfileRepository>(RoutingProfileRepository::class.java) }
    val profiles by routing.profiles.collectAsState(emptyList())
    val active by routing.activeProfile.collectAsState(RoutingProfile.defaultProfile())
    val scope = rememberCoroutineScope()
    val prefs = remember { KoinJavaComponent.get<PreferencesManager>(PreferencesManager::class.java) }
    val mode by prefs.connectionMode.collectAsState(null)
    LazyColumn(Modifier.fillMaxSize().background(theme.background).padding(20.dp)) {
        item(content = SettingsSpacerLambdas.spacerLambda1)
        item { Text("Settings", color = theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        item(content = SettingsSpacerLambdas.spacerLambda2)
        item { Text("Routing profiles", color = theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        item { Text("Active: ${active.name}", color = theme.textSecondary, fontSize = 13.sp) }
        items(profiles, key = { it.id }) { profile ->
            // A click makes the profile active; the bin deletes it (a preset stays hidden).
            Row(
                Modifier.fillMaxWidth().clickable { scope.launch { routing.setActiveProfile(profile.id) } },
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = profile.id == active.id,
                    onClick = { scope.launch { routing.setActiveProfile(profile.id) } },
                    colors = RadioButtonDefaults.colors(selectedColor = theme.primary, unselectedColor = theme.textHint)
                )
                Column(Modifier.weight(1f)) {
                    Text(profile.name, color = theme.textPrimary, fontSize = 14.sp)
                    profile.sourceUrl?.let { Text(it, color = theme.textHint, fontSize = 11.sp, maxLines = 1) }
                }
                IconButton(onClick = { scope.launch { routing.deleteProfile(profile.id) } }) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete ${profile.name}", tint = theme.textSecondary)
                }
            }
        }
        item(content = SettingsSpacerLambdas.spacerLambda3)
        // Connection mode: taken by the next connect.
        item { Text("Connection mode", color = theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        items(ConnectionMode.entries) { option ->
            Row(
                Modifier.fillMaxWidth().clickable { scope.launch { prefs.setConnectionMode(option) } },
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = option == mode,
                    onClick = { scope.launch { prefs.setConnectionMode(option) } },
                    colors = RadioButtonDefaults.colors(selectedColor = theme.primary, unselectedColor = theme.textHint)
                )
                val label = when (option) {
                    ConnectionMode.TUN -> "TUN (all traffic)"
                    ConnectionMode.SYSTEM_PROXY -> "System proxy"
                    ConnectionMode.PROXY_ONLY -> "Proxy only (127.0.0.1:10808)"
                }
                Text(label, color = theme.textPrimary, fontSize = 14.sp)
            }
        }
        item(content = SettingsSpacerLambdas.spacerLambda4)
        if (PlatformInfo.isWindows) item { AutostartSwitch(WindowsAutostartManager) }
    }
}

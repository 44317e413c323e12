/*
 * Shows the Settings tab as one lazy list: routing profiles, connection mode, per-app routing and,
 * on Windows, autostart. Each control reads its value from a flow of the routing repository or the
 * preferences manager. It writes back through a suspend call launched in the screen's coroutine
 * scope, and the new value returns through the same flow to redraw the control. Only the typed
 * per-app entry and the show-installed flag, with the list it loads, are held locally. On macOS
 * the installed apps are scanned off the main thread only when the user asks for them.
 */
package llc.itdev.incy.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.RoutingProfileRepository
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.platform.InstalledApp
import llc.itdev.incy.platform.InstalledAppScanner
import llc.itdev.incy.platform.PlatformInfo
import llc.itdev.incy.platform.WindowsAutostartManager
import llc.itdev.incy.presentation.theme.LocalThemeSettings
import org.koin.java.KoinJavaComponent

@Composable
fun SettingsScreen() {
    val theme = LocalThemeSettings.current
    // Looked up in Koin once and kept by remember, so recompositions do not fetch it again.
    val routing = remember { KoinJavaComponent.get<RoutingProfileRepository>(RoutingProfileRepository::class.java) }
    val profiles by routing.profiles.collectAsState(emptyList())
    // Until the repository emits, the default profile counts as active, so its id decides which
    // radio first looks selected.
    val active by routing.activeProfile.collectAsState(RoutingProfile.defaultProfile())
    val scope = rememberCoroutineScope()
    val prefs = remember { KoinJavaComponent.get<PreferencesManager>(PreferencesManager::class.java) }
    // Starts as null, which matches no ConnectionMode, so no mode radio is selected until the
    // stored value arrives.
    val mode by prefs.connectionMode.collectAsState(null)
    val appRouting by prefs.appRoutingEnabled.collectAsState(false)
    // Defaults to "proxy" until loaded. The radios below compare it with the strings "proxy" and
    // "direct".
    val appMode by prefs.appRoutingMode.collectAsState("proxy")
    val apps by prefs.appRoutingApps.collectAsState(emptyList())
    var showInstalled by remember { mutableStateOf(false) }
    // The per-app entry being typed; kept here, as its list item moves with the entries above it.
    var entry by remember { mutableStateOf("") }
    // Keyed on showInstalled, so each toggle restarts the producer. It scans on the IO dispatcher
    // when the list is shown and empties it when hidden. The list starts empty, so rows appear
    // only after the scan returns.
    val installed by produceState(emptyList<InstalledApp>(), showInstalled) {
        value = if (showInstalled) withContext(Dispatchers.IO) { InstalledAppScanner().getInstalledApps() } else emptyList()
    }
    LazyColumn(Modifier.fillMaxSize().background(theme.background).padding(20.dp)) {
        item(content = SettingsSpacerLambdas.aboveTitleSpacer)
        item { Text("Settings", color = theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        item(content = SettingsSpacerLambdas.aboveRoutingProfilesSpacer)
        item { Text("Routing profiles", color = theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        item { Text("Active: ${active.name}", color = theme.textSecondary, fontSize = 13.sp) }
        // Keyed by profile id so that rows keep their identity when profiles are added or removed.
        items(profiles, key = { it.id }) { profile ->
            // A click makes the profile active; the bin deletes it (a preset stays hidden).
            RadioRow(profile.id == active.id, onSelect = { scope.launch { routing.setActiveProfile(profile.id) } }) {
                // weight(1f) takes the free width, which places the delete button at the row's
                // end.
                Column(Modifier.weight(1f)) {
                    Text(profile.name, color = theme.textPrimary, fontSize = 14.sp)
                    // Shown only for profiles that have a source URL, cut to one line.
                    profile.sourceUrl?.let { Text(it, color = theme.textHint, fontSize = 11.sp, maxLines = 1) }
                }
                IconButton(onClick = { scope.launch { routing.deleteProfile(profile.id) } }) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete ${profile.name}", tint = theme.textSecondary)
                }
            }
        }
        item(content = SettingsSpacerLambdas.aboveConnectionModeSpacer)
        // Connection mode: taken by the next connect.
        item { Text("Connection mode", color = theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        // Adds one row per enum entry, in declaration order.
        items(ConnectionMode.entries) { option ->
            RadioRow(option == mode, onSelect = { scope.launch { prefs.setConnectionMode(option) } }) {
                // The when is exhaustive over the enum, so a new ConnectionMode will not compile
                // until it gets a label here.
                val label = when (option) {
                    ConnectionMode.TUN -> "TUN (all traffic)"
                    ConnectionMode.SYSTEM_PROXY -> "System proxy"
                    ConnectionMode.PROXY_ONLY -> "Proxy only (127.0.0.1:10808)"
                }
                Text(label, color = theme.textPrimary, fontSize = 14.sp)
            }
        }
        item(content = SettingsSpacerLambdas.aboveAppRoutingSpacer)
        // Per-app routing: "proxy" sends only the listed apps through the proxy, "direct" sends
        // them around it; taken by the next connect.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Per-app routing", color = theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Toggling only saves the flag. The mode radios and the app list below stay
                // visible and editable while it is off.
                Switch(
                    checked = appRouting,
                    onCheckedChange = { scope.launch { prefs.setAppRoutingEnabled(it) } },
                    colors = SwitchDefaults.colors(checkedTrackColor = theme.primary)
                )
            }
        }
        // Each pair is a stored value and its label, and only the stored string is compared with
        // appMode.
        items(listOf("proxy" to "Only these apps use the proxy", "direct" to "These apps bypass the proxy")) { (option, label) ->
            RadioRow(option == appMode, onSelect = { scope.launch { prefs.setAppRoutingMode(option) } }) {
                Text(label, color = theme.textPrimary, fontSize = 14.sp)
            }
        }
        // These rows have no key, so they are tracked by position. Removal uses List minus, which
        // drops only the first matching entry when the same app was added twice.
        items(apps) { app ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(app, color = theme.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f).padding(start = 12.dp))
                IconButton(onClick = { scope.launch { prefs.setAppRoutingApps(apps - app) } }) {
                    Icon(Icons.Default.Delete, contentDescription = "Remove $app", tint = theme.textSecondary)
                }
            }
        }
        item {
            // Shared by the Done key and the Add button. Blank input is ignored. Otherwise the
            // trimmed text is appended to the list as of the last recomposition, with no duplicate
            // check, and the field is cleared at once without waiting for the save.
            fun add() {
                val app = entry.trim()
                if (app.isEmpty()) return
                scope.launch { prefs.setAppRoutingApps(apps + app) }
                entry = ""
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = entry,
                    onValueChange = { entry = it },
                    placeholder = { Text("Process name or path", color = theme.textHint) },
                    singleLine = true,
                    textStyle = TextStyle(color = theme.textPrimary),
                    keyboardActions = KeyboardActions(onDone = { add() }),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { add() }) { Text("Add", color = theme.primary) }
            }
        }
        // On macOS an installed app can be picked instead; its executable is added.
        if (PlatformInfo.isMac) {
            item {
                TextButton(onClick = { showInstalled = !showInstalled }) {
                    Text(if (showInstalled) "Hide installed apps" else "Choose an installed app", color = theme.primary)
                }
            }
            // A click appends the app's executable path, not its name, to the same per-app list.
            // As with typed entries, duplicates are not checked.
            items(installed) { app ->
                Text(
                    app.name, color = theme.textPrimary, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().clickable { scope.launch { prefs.setAppRoutingApps(apps + app.executablePath) } }.padding(12.dp, 6.dp)
                )
            }
        }
        // The spacer is added on every platform, and only the autostart switch depends on Windows.
        item(content = SettingsSpacerLambdas.aboveAutostartSpacer)
        if (PlatformInfo.isWindows) item { AutostartSwitch(WindowsAutostartManager) }
    }
}

/** A row that a click selects, its radio button first. */
@Composable
private fun RadioRow(selected: Boolean, onSelect: () -> Unit, content: @Composable RowScope.() -> Unit) {
    val theme = LocalThemeSettings.current
    // Both the whole row and the radio button call onSelect, so a click on the label or on the
    // circle has the same effect. content runs in the RowScope, which lets callers use weight
    // inside it.
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(
            selected = selected,
            onClick = onSelect,
            colors = RadioButtonDefaults.colors(selectedColor = theme.primary, unselectedColor = theme.textHint)
        )
        content()
    }
}

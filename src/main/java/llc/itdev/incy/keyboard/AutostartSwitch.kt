/*
 * Shows a labelled switch for starting INCY at login, backed by [control]. The current setting is
 * read on Dispatchers.IO when the composable first appears and again whenever a different control
 * is passed in. Each toggle runs enable or disable on IO and then reads the setting back, so the
 * switch shows what control reports rather than the position the user tapped.
 */
package llc.itdev.incy.keyboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.AutostartControl
import llc.itdev.incy.presentation.theme.LocalThemeSettings

/**
 * Starting INCY at login, as [control] reads it; a change that fails leaves its error text below.
 * The registry and the task scheduler are read off the UI thread.
 */
@Composable
fun AutostartSwitch(control: AutostartControl) {
    val theme = LocalThemeSettings.current
    val scope = rememberCoroutineScope()
    // Starts false, so the switch shows off until the first read in the effect finishes.
    var enabled by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(control) { enabled = withContext(Dispatchers.IO) { control.isEnabled } }
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Start INCY at login", color = theme.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Switch(
                checked = enabled,
                onCheckedChange = { on ->
                    scope.launch(Dispatchers.IO) {
                        // A success stores null and clears an earlier failure; an exception whose
                        // message is null also shows no text.
                        error = runCatching { if (on) control.enable() else control.disable() }.exceptionOrNull()?.message
                        // Read back even after a failure, so a refused change flips the switch
                        // back to the real setting.
                        enabled = control.isEnabled
                    }
                },
                colors = SwitchDefaults.colors(checkedTrackColor = theme.primary),
            )
        }
        error?.let { Text(it, color = theme.error, fontSize = 12.sp) }
    }
}

/*
 * Shows connection-time statistics from a StatsViewModel made for this screen: a header with a
 * close button, name and value rows, a bar chart of the week and two buttons that clear data. The
 * view model is built once and its ui state is collected as Compose state. It is closed when the
 * screen leaves composition. Durations become text through formatConnectedTime, which is internal
 * and therefore usable elsewhere in the module.
 */
package llc.itdev.incy.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.java.KoinJavaComponent
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.importer.StatsViewModel
import llc.itdev.incy.presentation.theme.LocalThemeSettings

/** "1 h 05 min", "12 min", "40 s". */
internal fun formatConnectedTime(millis: Long): String {
    // Integer division truncates, so partial seconds and minutes are dropped: 3 900 000 ms is 3900
    // s and prints "1 h 05 min", 119 000 ms prints "1 min", and 999 ms prints "0 s".
    val seconds = millis / 1000
    return when {
        // Hours are not capped, and minutes are zero-padded to two digits.
        seconds >= 3600 -> "%d h %02d min".format(seconds / 3600, seconds % 3600 / 60)
        seconds >= 60 -> "${seconds / 60} min"
        else -> "$seconds s"
    }
}

@Composable
fun StatsScreen(onClose: () -> Unit) {
    val theme = LocalThemeSettings.current
    // Remembered so the same view model outlives recompositions. It gets its PreferencesManager
    // from Koin.
    val vm = remember { StatsViewModel(KoinJavaComponent.get(PreferencesManager::class.java)) }
    // Closes the view model when StatsScreen leaves composition, pairing with the remember above.
    DisposableEffect(vm) { onDispose { vm.close() } }
    val state by vm.uiState.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().background(theme.background).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Falls back to "Statistics" when the state has no label.
            Text(state.label ?: "Statistics", color = theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("Close", color = theme.textSecondary) }
        }
        // listOfNotNull drops the daily goal row when no goal is set, leaving seven rows instead
        // of eight.
        val rows = listOfNotNull(
            "Today" to formatConnectedTime(state.todayMillis),
            state.goalMillis?.let { "Daily goal" to formatConnectedTime(it) },
            "This week" to formatConnectedTime(state.weekMillis),
            "This month" to formatConnectedTime(state.monthMillis),
            "Streak" to "${state.streakDays} d",
            "Sessions today" to state.sessionCount.toString(),
            "Longest session" to formatConnectedTime(state.longestSessionMillis),
            "All sessions" to state.totalSessions.toString(),
        )
        rows.forEach { (name, value) ->
            Row(
                Modifier.fillMaxWidth().background(theme.surface, RoundedCornerShape(8.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(name, color = theme.textSecondary, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                Text(value, color = theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The week's bars, oldest day first; a bar's height is its share of the week's largest.
        Row(Modifier.fillMaxWidth().height(90.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            state.weekBars.forEach { bar ->
                Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
                        // A max of zero gives a share of 0. The share is then clamped to between 2
                        // % and 100 %, so an empty day still shows a thin bar. Example: a value of
                        // 30 with a max of 120 gives 0.25, a quarter of the space above the day
                        // label.
                        val share = if (bar.max > 0) bar.value.toFloat() / bar.max else 0f
                        Box(Modifier.fillMaxWidth().fillMaxHeight(share.coerceIn(0.02f, 1f)).background(theme.primary, RoundedCornerShape(4.dp)))
                    }
                    Text(bar.day, color = theme.textHint, fontSize = 10.sp)
                }
            }
        }
        // Takes the rest of the column's height, which pushes the clear buttons to the bottom.
        Spacer(Modifier.weight(1f))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = vm::clearToday) { Text("Clear today", color = theme.error) }
            TextButton(onClick = vm::clearWeek) { Text("Clear week", color = theme.error) }
        }
    }
}

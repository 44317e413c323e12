/*
 * Shows the app's log files as a tool page, tails the selected file every two seconds, filters its
 * lines by a search query, and offers clear, copy and export. The top-level helpers do the file
 * work: logFiles lists the log and its rotations, clearLogs empties both logs, and exportLogFiles
 * copies files into a folder. The screen keeps the file list, the selection, the tailed lines, the
 * query and a status message in remembered state. The polling effect restarts whenever the
 * selection or the reload counter changes.
 */
package llc.itdev.incy.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.presentation.theme.LocalThemeSettings
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.LogFileCollector
import llc.itdev.incy.service.LogFileWriter
import llc.itdev.incy.strings.EnglishUiStrings
import llc.itdev.incy.strings.UiStrings

/** The log files to show and export: the app's log in the cache directory and its rotations. */
internal fun logFiles(): List<Pair<String, File>> =
    LogFileCollector.collectLogFiles(AppPaths.cacheDir, AppPaths.logFile, null)

/** Empties the helper's log that [AppLogger] follows and the app's own log. */
internal fun clearLogs() {
    // Each log is cleared by its own call; the helper's log is cleared before the app's own.
    AppLogger.clearLog()
    LogFileWriter.clear()
}

/** Copies each log file into [dir] under its own name; returns how many were written. */
internal fun exportLogFiles(files: List<Pair<String, File>>, dir: File): Int {
    // The result of mkdirs is not checked; if the folder cannot be made, the copies fail and the
    // count shows it.
    dir.mkdirs()
    // Only successful copies are counted, and a failed file does not stop the rest. A later file
    // with the same name replaces the earlier one, and both are counted.
    return files.count { (_, file) ->
        runCatching { file.copyTo(File(dir, file.name), overwrite = true) }.isSuccess
    }
}

@Composable
fun LogsScreen(onClose: () -> Unit) {
    val theme = LocalThemeSettings.current
    val strings: UiStrings = EnglishUiStrings
    // The first list is read synchronously during composition; every later read runs on IO inside
    // the effect.
    var files by remember { mutableStateOf(logFiles()) }
    // Defaults to the first file, or null when there are none, in which case the lines stay empty.
    var selected by remember { mutableStateOf(files.firstOrNull()?.second) }
    var lines by remember { mutableStateOf(emptyList<String>()) }
    var query by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // Holds no data; bumping it only restarts the polling effect.
    var reload by remember { mutableStateOf(0) }

    // The latest 500 lines of the selected file, read again every 2 s while the screen is open.
    LaunchedEffect(selected, reload) {
        // Loops until the effect is cancelled, which happens when the screen leaves or when
        // selected or reload changes. Each pass also rereads the file list, so new rotations
        // appear.
        while (true) {
            files = withContext(Dispatchers.IO) { logFiles() }
            lines = withContext(Dispatchers.IO) {
                runCatching { selected?.takeIf { it.isFile }?.readLines()?.takeLast(500) }.getOrNull().orEmpty()
            }
            delay(2000)
        }
    }
    // The filter covers only the tailed lines, not the whole file. Blankness is checked on the raw
    // query, but matching uses the trimmed text: " err " matches "ERROR".
    val shown = if (query.isBlank()) lines else lines.filter { it.contains(query.trim(), ignoreCase = true) }

    Column(
        modifier = Modifier.fillMaxSize().background(theme.background).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(strings.logsTitle, color = theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClose) { Text(strings.logCloseLabel, color = theme.textSecondary) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Buttons are rebuilt from each refreshed list, and the highlight compares the File
            // objects.
            files.forEach { (label, file) ->
                TextButton(onClick = { selected = file }) {
                    Text(label, fontSize = 11.sp, color = if (file == selected) theme.primary else theme.textSecondary)
                }
            }
        }
        Text(strings.getLatestEntriesHint(), color = theme.textHint, fontSize = 11.sp)
        // The clear button appears only while the query holds text, including a query of spaces
        // alone.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(strings.getSearchHint(), color = theme.textHint) },
            trailingIcon = if (query.isEmpty()) null else {
                { TextButton(onClick = { query = "" }) { Text(strings.clearSearch(), fontSize = 11.sp) } }
            },
            singleLine = true,
            textStyle = TextStyle(color = theme.textPrimary, fontSize = 13.sp),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = theme.surface,
                unfocusedContainerColor = theme.surface,
                focusedBorderColor = theme.primary,
                unfocusedBorderColor = theme.border,
            ),
        )
        LazyColumn(Modifier.weight(1f).fillMaxWidth().background(theme.surface, RoundedCornerShape(8.dp)).padding(8.dp)) {
            if (shown.isEmpty()) item {
                // Without a query the empty text says the log is empty; with one, it says nothing
                // matched.
                Text(if (query.isBlank()) strings.logEmptyHint else strings.getNoMatchingEntries(), color = theme.textHint, fontSize = 12.sp)
            }
            items(shown) { line ->
                Text(line, color = theme.textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
        message?.let { Text(it, color = theme.textSecondary, fontSize = 12.sp) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // reload++ restarts the effect at once, so the cleared file shows empty without
            // waiting out the 2 s delay.
            TextButton(onClick = {
                clearLogs()
                message = strings.logClearedMessage
                reload++
            }) { Text(strings.logClearLabel, color = theme.error) }
            // Copies only the shown lines, which are filtered when a query is set, joined by
            // newlines.
            TextButton(onClick = {
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(shown.joinToString("\n")), null)
            }) {
                Text(strings.copyMatches(), color = theme.primary)
            }
            TextButton(onClick = {
                val chooser = JFileChooser().apply {
                    dialogTitle = strings.logExportFolderTitle
                    fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                }
                if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                    val dir = chooser.selectedFile
                    // The file list is read again first, so rotations made since the last poll are
                    // exported too.
                    files = logFiles()
                    val written = exportLogFiles(files, dir)
                    // A count of 0 shows the failure text, even when there were no files to copy;
                    // otherwise the format gets the count and then the folder path.
                    message = if (written > 0) strings.logExportedFormat.format(written, dir.absolutePath) else strings.logExportFailedMessage
                }
            }) { Text(strings.exportAll(), color = theme.primary) }
        }
    }
}

/*
 * Returns log files as label and file pairs, checking the filesystem at call time. When incy.log
 * exists, the result covers it and incy_1 through incy_4, labeled with their modification time.
 * Otherwise it covers a fixed legacy list plus the caller's main and helper logs. In both cases
 * missing files are dropped; the legacy path also removes duplicates by absolute path.
 */
package llc.itdev.incy.service

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Collects existing log files with display labels. Prefers the rotated `incy.log` set;
 * otherwise falls back to the legacy log names plus the given main and helper logs.
 */
object LogFileCollector {

    fun collectLogFiles(logDir: File, mainLog: File, helperLog: File?): List<Pair<String, File>> {
        val activeLog = File(logDir, "incy.log")
        if (activeLog.isFile) {
            val modifiedFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // The order is incy.log first, then incy_1 to incy_4. Missing rotated files are
            // filtered out, so the result can have gaps, for example incy.log and incy_2.log only.
            val logs = listOf(activeLog) + (1..4).map { index -> File(logDir, "incy_$index.log") }
            return logs
                .filter { it.isFile }
                .map { file ->
                    val modified = modifiedFmt.format(Date(file.lastModified()))
                    // The label joins the file name and the local-time timestamp with a middle
                    // dot.
                    Pair("${file.name} · $modified", file)
                }
        }

        val legacyFiles = listOf(
            Pair("incy-app.log", File(logDir, "incy-app.log")),
            Pair("incy-app.log.1", File(logDir, "incy-app.log.1")),
            Pair("incy-error.log", File(logDir, "incy-error.log")),
            Pair("xray.log", File(logDir, "xray.log")),
        ) + (1..5).map { index -> Pair("xray_$index.log", File(logDir, "xray_$index.log")) }
        // mainLog may be the same file as a legacy entry; distinctBy keeps the first occurrence,
        // so the legacy label wins. helperLog is always labeled xray-helper.log.
        return (legacyFiles + listOf(Pair(mainLog.name, mainLog)) +
            listOfNotNull(helperLog?.let { Pair("xray-helper.log", it) }))
            .filter { it.second.isFile }
            .distinctBy { it.second.absolutePath }
    }
}

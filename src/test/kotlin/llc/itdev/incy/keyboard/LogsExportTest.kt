/*
 * Checks log export from the app logger's file through logFiles, exportLogFiles and clearLogs, and
 * how LogFileCollector picks files from a directory. The first test writes one line, expects the
 * app log first in the list, copies the files into a new subfolder and then empties the log. The
 * second shows that legacy names plus the given main and helper logs are listed only while no
 * incy.log exists.
 */
package llc.itdev.incy.keyboard

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.LogFileCollector

class LogsExportTest {
    @Test
    fun `the app log is collected, exported to the chosen folder and cleared`() {
        // Logging is started first so the following info line reaches AppPaths.logFile.
        AppLogger.startLogging()
        AppLogger.info("LogsExportTest", "a line to export")
        val files = logFiles()
        assertEquals(AppPaths.logFile.absoluteFile, files.first().second.absoluteFile)

        val target = createTempDirectory("logs-export").toFile()
        // The result is the number of files exported, which must equal the number collected.
        assertEquals(files.size, exportLogFiles(files, File(target, "chosen")))
        assertTrue(File(target, "chosen/incy.log").readText().contains("a line to export"))

        // Before the privileged helper ever ran there is no helper log to truncate.
        clearLogs()
        // Clearing leaves the log file in place with empty content.
        assertEquals("", AppPaths.logFile.readText())
    }

    @Test
    fun `without the rotated log the legacy names and the given logs are listed`() {
        val dir = createTempDirectory("logs-legacy").toFile()
        listOf("xray.log", "incy-error.log", "main.log").forEach { File(dir, it).writeText("x\n") }
        val helper = File(dir, "helper.txt").apply { writeText("h\n") }
        // Pairs are (listed name, file); the helper file is listed as "xray-helper.log" whatever
        // its name on disk.
        val listed = LogFileCollector.collectLogFiles(dir, File(dir, "main.log"), helper).map { it.first }
        assertEquals(listOf("incy-error.log", "xray.log", "main.log", "xray-helper.log"), listed)
        File(dir, "incy.log").writeText("y\n")
        // Once incy.log exists it is the only file returned, and the legacy, main and helper logs
        // drop out.
        assertEquals(listOf("incy.log"), LogFileCollector.collectLogFiles(dir, File(dir, "main.log"), helper).map { it.second.name })
    }
}

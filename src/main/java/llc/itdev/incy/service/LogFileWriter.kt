package llc.itdev.incy.service

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The log file's writer: `incy.log` in the cache directory that [AppLogger] hands it. */
object LogFileWriter {
    @Volatile private var logFile: File? = null
    @Volatile private var tickMillis: Long? = null
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun setCacheDir(dir: File) {
        dir.mkdirs()
        logFile = File(dir, "incy.log")
    }

    /** The time of the last maintenance pass; carried-over helper lines are stamped with it. */
    fun setTimeMillis(millis: Long?) {
        tickMillis = millis
    }

    /** A line carried over from another log, under [tag]. */
    fun log(tag: String, line: String) {
        write("${stamp(tickMillis ?: System.currentTimeMillis())} I/$tag $line")
    }

    fun write(message: String) {
        System.err.println(message)
        val file = logFile ?: return
        try {
            file.appendText(message + "\n")
        } catch (_: Exception) {
        }
    }

    /** Empties the log file in place. */
    fun clear() {
        val file = logFile ?: return
        try {
            file.writeText("")
        } catch (_: Exception) {
        }
    }

    fun stamp(millis: Long): String = synchronized(format) { format.format(Date(millis)) }
}

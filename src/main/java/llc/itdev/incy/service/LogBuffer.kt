package llc.itdev.incy.service

import java.io.File
import java.io.RandomAccessFile

/** Follows a log file written by another process: each drain returns the lines added since the last one. */
class LogBuffer(private val logFile: File) {
    private var offset = 0L

    fun drain(): List<String> {
        if (!logFile.exists()) return emptyList()
        val length = logFile.length()
        // A file shorter than what was read was truncated: start again from its beginning.
        if (length < offset) offset = 0L
        if (length == offset) return emptyList()
        val bytes = RandomAccessFile(logFile, "r").use { file ->
            file.seek(offset)
            ByteArray(minOf(length - offset, 65536L).toInt()).also { file.readFully(it) }
        }
        // Only whole lines are taken; a partial last line waits for the next drain.
        val end = bytes.lastIndexOf('\n'.code.toByte())
        if (end < 0) return emptyList()
        offset += end + 1
        return String(bytes, 0, end, Charsets.UTF_8).lines().filter { it.isNotBlank() }
    }

    fun clear() {
        offset = 0L
    }
}

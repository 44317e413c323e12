/*
 * The first process to call acquire owns the mutex and should then start listenForUrls; a process
 * whose acquire returns false passes its link to the owner with send. release stops the listener
 * loop and gives the mutex back, and both sides must use the same two names.
 */
package llc.itdev.incy.platform

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.ByteArrayOutputStream
import java.io.RandomAccessFile

/**
 * Windows single instance: a named mutex marks the primary, which reads the links of later
 * starts from a named pipe.
 */
object WindowsSingleInstance {
    private const val MUTEX_NAME = "Local\\incy-single-instance"
    private const val PIPE_NAME = "\\\\.\\pipe\\incy-urls"

    @Volatile private var mutex: WinNT.HANDLE? = null
    @Volatile private var listening = false

    fun acquire(): Boolean {
        // Created already owned; if no handle can be made, returning true lets this process run as
        // the primary.
        val handle = Kernel32.INSTANCE.CreateMutex(null, true, MUTEX_NAME) ?: return true
        // The mutex existed before, so another process owns it; closing the handle keeps this one
        // from holding it open.
        if (Kernel32.INSTANCE.GetLastError() == WinError.ERROR_ALREADY_EXISTS) {
            Kernel32.INSTANCE.CloseHandle(handle)
            return false
        }
        mutex = handle
        return true
    }

    /** Serves the pipe on a daemon thread; each connection carries one link (blank = show). */
    fun listenForUrls(onUrl: (String) -> Unit) {
        listening = true
        Thread({
            val k32 = Kernel32.INSTANCE
            while (listening) {
                val pipe = k32.CreateNamedPipe(
                    PIPE_NAME, WinBase.PIPE_ACCESS_DUPLEX,
                    WinBase.PIPE_TYPE_BYTE or WinBase.PIPE_READMODE_BYTE or WinBase.PIPE_WAIT,
                    WinBase.PIPE_UNLIMITED_INSTANCES, 4096, 4096, 0, null
                )
                // A pipe that cannot be created ends the listener for good.
                if (pipe == null || pipe == WinBase.INVALID_HANDLE_VALUE) return@Thread
                try {
                    // ERROR_PIPE_CONNECTED means a client connected between creating the pipe and
                    // waiting for it.
                    if (k32.ConnectNamedPipe(pipe, null) || k32.GetLastError() == WinError.ERROR_PIPE_CONNECTED) {
                        // All the sender wrote, up to its newline or until it closes the pipe.
                        val link = ByteArrayOutputStream()
                        val buffer = ByteArray(4096)
                        val read = IntByReference()
                        while (k32.ReadFile(pipe, buffer, buffer.size, read, null) && read.value > 0) {
                            link.write(buffer, 0, read.value)
                            // send ends each link with a newline, so a chunk ending in one
                            // completes the link.
                            if (buffer[read.value - 1] == '\n'.code.toByte()) break
                        }
                        // Trimming removes that newline; a sender that wrote only a newline yields
                        // an empty link.
                        if (link.size() > 0) onUrl(link.toString(Charsets.UTF_8).trim())
                    }
                } finally {
                    k32.DisconnectNamedPipe(pipe)
                    k32.CloseHandle(pipe)
                }
            }
        }, "incy-single-instance").apply { isDaemon = true }.start()
    }

    fun send(url: String) {
        try {
            RandomAccessFile(PIPE_NAME, "rw").use { it.write("$url\n".toByteArray(Charsets.UTF_8)) }
        } catch (_: Exception) {
        }
    }

    fun release() {
        listening = false
        mutex?.let {
            Kernel32.INSTANCE.ReleaseMutex(it)
            Kernel32.INSTANCE.CloseHandle(it)
        }
        mutex = null
    }
}

package llc.itdev.incy.platform

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File

/** Turns a per-app routing entry into the Windows executable it names. */
object ExecutableResolver {

    /**
     * An existing file gives its absolute path; a bare program name ("chrome" or "chrome.exe")
     * registered under App Paths gives the registered executable. Anything else comes back as
     * given, for xray to match by process name.
     */
    fun resolveAppExecutable(entry: String): String {
        val file = File(entry)
        if (file.isFile) return file.absolutePath
        if (entry.isBlank() || entry.contains('/') || entry.contains('\\')) return entry
        val exe = if (entry.endsWith(".exe", ignoreCase = true)) entry else "$entry.exe"
        val key = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\$exe"
        for (root in listOf(WinReg.HKEY_CURRENT_USER, WinReg.HKEY_LOCAL_MACHINE)) {
            // The default value holds the path, sometimes quoted; a missing key or value is skipped.
            val path = runCatching { Advapi32Util.registryGetStringValue(root, key, "") }.getOrNull()?.trim('"', ' ')
            if (!path.isNullOrBlank() && File(path).isFile) return path
        }
        return entry
    }
}

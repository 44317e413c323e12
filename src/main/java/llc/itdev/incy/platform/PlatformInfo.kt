package llc.itdev.incy.platform

import java.io.File

/**
 * What the app runs on. `isWindows`, `isMac` and `isLinux` are read both as properties and as
 * calls, so each has both forms.
 */
object PlatformInfo {
    val osName: String = System.getProperty("os.name") ?: ""
    private val os = osName.lowercase()
    private val arch = (System.getProperty("os.arch") ?: "").lowercase()

    @get:JvmName("getIsWindows")
    val isWindows: Boolean = os.startsWith("windows")
    @get:JvmName("getIsMac")
    val isMac: Boolean = os.contains("mac") || os.contains("darwin")
    @get:JvmName("getIsLinux")
    val isLinux: Boolean = os.contains("linux")
    val isBsd: Boolean = os.contains("bsd")

    /** A musl libc announces itself by its loader, as glibc does by ld-linux. */
    val isMusl: Boolean
        get() = isLinux && (File("/lib").listFiles()?.any { it.name.startsWith("ld-musl") } == true)

    fun isWindows(): Boolean = isWindows
    fun isMac(): Boolean = isMac
    fun isLinux(): Boolean = isLinux
    fun isArm64(): Boolean = arch == "aarch64" || arch == "arm64"

    /**
     * Leaves [path] readable by the current user, SYSTEM and administrators only (icacls);
     * [inherit] is the inheritance flag given to each grant, e.g. "(OI)(CI)" for a directory.
     */
    fun restrictWindowsPermissions(path: String, inherit: String = "") {
        if (!isWindows) return
        val user = System.getenv("USERNAME") ?: System.getProperty("user.name")
        val cmd = listOf(
            "icacls", path, "/inheritance:r",
            "/grant:r", "$user:$inherit(F)", "/grant:r", "SYSTEM:$inherit(F)", "/grant:r", "Administrators:$inherit(F)"
        )
        try {
            ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor(5, java.util.concurrent.TimeUnit.SECONDS)
        } catch (_: Exception) {
        }
    }
}

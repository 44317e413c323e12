package llc.itdev.incy.platform

import com.sun.security.auth.module.UnixSystem
import java.io.File

/**
 * Privileges of this process and how to gain them: the sandbox checks that pick the system proxy
 * over TUN, and the command prefix that runs the Linux helper as root.
 */
object ElevationChecker {

    fun isSteamOS(): Boolean = runCatching {
        File("/etc/os-release").readLines().any { it.trim().replace("\"", "") == "ID=steamos" }
    }.getOrDefault(false)

    fun isFlatpak(): Boolean = File("/.flatpak-info").exists() || System.getenv("FLATPAK_ID") != null

    fun isSnap(): Boolean = System.getenv("SNAP") != null

    /** Windows: an elevated token; elsewhere: running as root. */
    fun isElevated(): Boolean =
        if (PlatformInfo.isWindows) WindowsElevation.isAdministrator()
        else runCatching { UnixSystem().uid == 0L }.getOrDefault(false)

    /**
     * The prefix that runs a command as root: empty when already root, else pkexec (the helper's
     * polkit policy covers it) or non-interactive sudo; null when neither is installed.
     */
    fun resolveLinuxEscalator(): List<String>? {
        if (isElevated()) return emptyList()
        findExecutable("pkexec")?.let { return listOf(it) }
        findExecutable("sudo")?.let { return listOf(it, "-n") }
        return null
    }

    fun noEscalatorMessage(): String =
        "Root rights are needed to set up the tunnel, but neither pkexec nor sudo was found. " +
            "Install polkit (pkexec) or sudo, or use System Proxy mode."

    /** NixOS keeps its setuid wrappers in /run/wrappers/bin, so that comes before PATH. */
    private fun findExecutable(name: String): String? {
        val dirs = listOf("/run/wrappers/bin") +
            (System.getenv("PATH") ?: "").split(File.pathSeparatorChar).filter { it.isNotBlank() } +
            listOf("/usr/bin", "/bin", "/usr/sbin", "/sbin")
        return dirs.map { File(it, name) }.firstOrNull { it.isFile && it.canExecute() }?.absolutePath
    }
}

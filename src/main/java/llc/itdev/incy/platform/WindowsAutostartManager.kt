/*
 * Exposes Windows autostart as an AutostartControl by delegating status, enable and disable to one
 * lazily built AutostartRegistration. That registration is given a WindowsRunRegistry, the
 * getExePath resolver, and two callbacks that query and delete the legacy scheduled task by
 * running schtasks.exe. getExePath tries three sources in a fixed order and returns null when none
 * yields a Windows app image.
 */
package llc.itdev.incy.platform

import llc.itdev.incy.service.AppLogger
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Windows autostart management through [WindowsRunRegistry].
 *
 * A legacy "INCY" Task Scheduler entry is detected and removed by the registration.
 *
 * The executable path is taken from the `jpackage.app-path` JVM property, then from the
 * ProcessHandle command, then from the code source location. If none of them points at a
 * Windows app image, no autostart entry is written.
 */
object WindowsAutostartManager : AutostartControl {

    /**
     * Built on first use of any member below. deleteLegacy throws IllegalStateException when
     * schtasks exits non-zero, while legacyExists treats any non-zero exit as no legacy task.
     */
    private val registration: AutostartRegistration by lazy {
        AutostartRegistration(WindowsRunRegistry(), ::getExePath,
            legacyExists = { taskCommand("/Query", "/TN", TASK_NAME) == 0 },
            deleteLegacy = {
                check(taskCommand("/Delete", "/TN", TASK_NAME, "/F") == 0) { "Cannot remove legacy $TASK_NAME startup task" }
            })
    }

    override val isEnabled: Boolean get() = registration.isEnabled

    override fun enable() = registration.enable()

    override fun disable() = registration.disable()

    /**
     * Hands the requested state to the registration's reconcile step.
     */
    fun migrateLegacyEntry(requested: Boolean) {
        registration.reconcile(requested)
    }

    /** Run schtasks directly (no shell) and wait with a timeout. */
    private fun taskCommand(vararg args: String): Int {
        // Falls back to a fixed Windows directory when SystemRoot is unset, and uses an absolute
        // path so no PATH lookup is involved.
        val systemRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
        val schtasks = File(systemRoot, "System32/schtasks.exe")
        val proc = ProcessBuilder(listOf(schtasks.path) + args.toList())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // On timeout the process is killed and an IllegalStateException is thrown, so legacyExists
        // throws instead of returning false.
        if (!proc.waitFor(10, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            error("Task Scheduler timed out")
        }
        return proc.exitValue()
    }

    private fun getExePath(): String? {
        val log = AppLogger

        System.getProperty("jpackage.app-path")?.let { appPath ->
            val exe = File(appPath)
            log.debug("Autostart", "jpackage.app-path=$appPath, exists=${exe.exists()}")
            // A property that is set but does not point at an app image falls through to the next
            // source.
            if (exe.isWindowsAppImage()) return exe.absolutePath
        }

        // Any exception from process info or file checks is swallowed so the code-source probe
        // still runs.
        try {
            val handleCmd = ProcessHandle.current().info().command().orElse(null)
            log.debug("Autostart", "ProcessHandle.command=$handleCmd")
            if (handleCmd != null) {
                val exe = File(handleCmd)
                // The command itself is accepted only when it is named incy.exe, compared
                // case-insensitively.
                if (exe.name.equals("incy.exe", ignoreCase = true) && exe.isWindowsAppImage()) {
                    return exe.absolutePath
                }
                // Checks four directories upward. For C:\App\runtime\bin\javaw.exe that is bin,
                // runtime, App and C:\, each for an incy.exe.
                var parent = exe.parentFile
                repeat(4) {
                    if (parent != null) {
                        val sibling = File(parent, "incy.exe")
                        if (sibling.isWindowsAppImage()) return sibling.absolutePath
                        parent = parent.parentFile
                    }
                }
            }
        } catch (_: Exception) {}

        try {
            // The parent of the jar or class directory is the first directory searched. A non-file
            // URI or bad URI throws and is caught.
            val codeSource = WindowsAutostartManager::class.java.protectionDomain.codeSource?.location?.toURI()
            log.debug("Autostart", "codeSource=$codeSource")
            if (codeSource != null) {
                var parent = File(codeSource).parentFile
                repeat(4) {
                    if (parent != null) {
                        val sibling = File(parent, "incy.exe")
                        if (sibling.isWindowsAppImage()) return sibling.absolutePath
                        parent = parent.parentFile
                    }
                }
            }
        } catch (_: Exception) {}

        log.warn("Autostart", "No bootable incy.exe found — refusing to write autostart entry")
        return null
    }

    private const val TASK_NAME = "INCY"
}

package llc.itdev.incy.service

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit

/**
 * Installs the macOS helper (`incy-helper`) and a sudoers drop-in that grants
 * passwordless `sudo` only for that helper. The sudoers entry is validated with
 * `visudo -c` before it is kept.
 *
 * Installation shows a single macOS admin prompt.
 */
object MacHelperInstaller {

    private const val HELPER_PATH = "/usr/local/bin/incy-helper"
    private const val SUDOERS_PATH = "/etc/sudoers.d/incy"

    /**
     * Install (or repair) the helper + sudoers entry with one admin prompt.
     *
     * The privileged install runs as a small bash script invoked through
     * `osascript ... with administrator privileges`.
     */
    fun installHelper(): Result<Unit> {
        // Reinstall when either file is missing or the helper reports another version; a current
        // install needs no admin prompt.
        if (!File(HELPER_PATH).exists() || !File(SUDOERS_PATH).exists() || !isHelperUpToDate()) {
            AppLogger.info("MacHelper", "Installing helper (one-time admin prompt)…")

            // Look for the helper script directly in the bin folder, then in bin/macos.
            val candidates = listOf(
                java.io.File(llc.itdev.incy.platform.AppPaths.binDir, "incy-helper.sh"),
                java.io.File(llc.itdev.incy.platform.AppPaths.binDir, "macos/incy-helper.sh"),
            )
            val source = candidates.firstOrNull { it.exists() && it.canRead() }
                ?: return Result.failure(Exception("incy-helper.sh not found in bin/"))

            // Stage into a writable dir the app owns.
            val cacheDir = llc.itdev.incy.platform.AppPaths.cacheDir
            cacheDir.mkdirs()
            val staged = File(cacheDir, "incy-helper.sh")
            // The root script copies from this staged file; overwrite replaces any earlier staged
            // copy.
            source.copyTo(staged, overwrite = true)
            try {
                // Permission errors, such as on non-POSIX file systems, are ignored and the
                // install still runs.
                Files.setPosixFilePermissions(staged.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"))
            } catch (_: Throwable) {}

            // The sudoers rule is written for this login name, or "admin" when USER is unset.
            val user = System.getenv("USER") ?: "admin"
            // The final install script: copy helper, chown root, write sudoers.
            // `visudo -c` guards against a broken config.
            val installScript = buildString {
                append("#!/bin/bash\n")
                // Stops at the first failing command, so no sudoers entry is written after a
                // failed copy or chown.
                append("set -e\n")
                append("mkdir -p ${File(HELPER_PATH).parentFile.absolutePath}\n")
                append("cp '${staged.absolutePath}' '$HELPER_PATH'\n")
                append("chown root:wheel '$HELPER_PATH'\n")
                append("chmod 755 '$HELPER_PATH'\n")
                append("echo '$user ALL=(root) NOPASSWD: $HELPER_PATH *' > '$SUDOERS_PATH'\n")
                append("chown root:wheel '$SUDOERS_PATH'\n")
                // sudo ignores drop-ins that are not root-owned or are writable by others.
                append("chmod 440 '$SUDOERS_PATH'\n")
                // A rejected entry is removed so no invalid file stays in sudoers.d, and exit 1
                // makes osascript fail.
                append("if ! visudo -c -f '$SUDOERS_PATH' >/dev/null 2>&1; then\n")
                append("  rm -f '$SUDOERS_PATH'\n")
                append("  echo 'ERROR: invalid sudoers entry' >&2\n")
                append("  exit 1\n")
                append("fi\n")
                append("echo OK\n")
            }

            val installTmp = File(cacheDir, "install-helper.sh")
            installTmp.writeText(installScript)
            try {
                Files.setPosixFilePermissions(installTmp.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"))
            } catch (_: Throwable) {}

            return try {
                // do shell script "<installTmp>" with administrator privileges
                val appleScript = "do shell script \"${installTmp.absolutePath}\" with administrator privileges"
                val pb = ProcessBuilder("osascript", "-e", appleScript)
                    .redirectErrorStream(false)
                val p = pb.start()
                // The 120-second limit includes the time the user takes to answer the admin
                // prompt.
                val finished = p.waitFor(120, TimeUnit.SECONDS)
                // stderr is read only once osascript has exited; while it still runs, reading to
                // its end would wait for the prompt and defeat the limit.
                val err = if (finished) p.errorStream.bufferedReader().readText() else ""
                // copy is done; clean up
                staged.delete()
                installTmp.delete()
                when {
                    !finished -> { p.destroyForcibly(); Result.failure(Exception("Install timed out (120s)")) }
                    // Only the last 500 characters of stderr go into the message.
                    p.exitValue() != 0 -> Result.failure(Exception("Helper install failed (osascript exit ${p.exitValue()}): ${err.takeLast(500)}"))
                    else -> {
                        AppLogger.info("MacHelper", "Helper installed successfully")
                        Result.success(Unit)
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        } else {
            AppLogger.info("MacHelper", "Helper already installed and up to date")
            return Result.success(Unit)
        }
    }

    private fun isHelperUpToDate(): Boolean {
        return try {
            val pb = ProcessBuilder(HELPER_PATH, "version").redirectErrorStream(true)
            val p = pb.start()
            val output = p.inputStream.bufferedReader().readText().trim()
            // Output is read to the end before waiting; if the process is still running, exitValue
            // throws and the helper counts as out of date.
            p.waitFor(3, TimeUnit.SECONDS)
            val success = p.exitValue() == 0
            // Only an exact "incy-helper 2.0" line counts as current.
            val hasVersion = output.lines().any { it.trim() == "incy-helper 2.0" }
            success && hasVersion
        } catch (_: Throwable) {
            false
        }
    }
}

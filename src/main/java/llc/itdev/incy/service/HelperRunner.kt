/*
 * Builds a command line for a privileged helper and runs it, returning the helper's standard
 * output as a Result. On macOS it calls a fixed helper path through sudo -n. On other platforms it
 * finds the helper script via XrayRunner and puts an escalator from ElevationChecker in front of
 * it. Both output streams are drained on background futures while the process runs, and a timeout,
 * non-zero exit or thrown exception becomes a failure instead of propagating.
 */
package llc.itdev.incy.service

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import llc.itdev.incy.platform.ElevationChecker
import llc.itdev.incy.platform.PlatformInfo

/** Runs the privileged helper with the given arguments and a fixed PATH. */
class HelperRunner(private val arguments: List<String>) {

    suspend fun CoroutineScope.run(): Result<String> { return try {
        val command = if (PlatformInfo.isMac()) {
            listOf("sudo", "-n", "/usr/local/bin/incy-helper") + arguments
        } else {
            // If either lookup returns null, run returns a failure at once and no process is
            // started.
            val helper = XrayRunner.resolveHelper() ?: return Result.failure(
                Exception("incy-helper-linux.sh not found. Install the .deb / .rpm or ensure bin/incy-helper-linux.sh exists.")
            )
            val elevation = ElevationChecker.resolveLinuxEscalator()
                ?: return Result.failure(Exception(ElevationChecker.noEscalatorMessage()))
            elevation + helper.absolutePath + arguments
        }

        val processBuilder = ProcessBuilder(command).apply {
            // PATH is replaced so the escalator and tools resolve only from these system
            // directories, whatever the caller's environment holds.
            environment()["PATH"] = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
        }
        val process = processBuilder.redirectErrorStream(false).start()
        // Reading both pipes concurrently stops a full pipe buffer from blocking the child before
        // waitFor returns.
        val stdoutFuture = CompletableFuture.supplyAsync { readStdout(process) }
        val stderrFuture = CompletableFuture.supplyAsync { readStderr(process) }
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return Result.failure(Exception("Helper timed out (120s)"))
        }
        // Each reader gets 2 more seconds after exit; a late or failed read yields an empty
        // string.
        val stdout = stdoutFuture.runCatching { get(2, TimeUnit.SECONDS) }.getOrDefault("")
        val exitCode = process.exitValue()
        val stderr = stderrFuture.runCatching { get(2, TimeUnit.SECONDS) }.getOrDefault("")
        if (exitCode != 0) {
            // The message holds the first argument and at most the last 500 characters of stderr,
            // for example "Helper exit 1 (dns-restore): ...".
            return Result.failure(Exception(
                "Helper exit $exitCode (${arguments.firstOrNull() ?: "?"}): ${stderr.takeLast(500)}"
            ))
        }
        Result.success(stdout)
    } catch (e: Exception) {
        Result.failure(e)
    } }

    private fun readStdout(process: Process): String =
        runCatching {
            process.inputStream.bufferedReader().readText()
        }.getOrDefault("")

    private fun readStderr(process: Process): String =
        runCatching {
            process.errorStream.bufferedReader().readText()
        }.getOrDefault("")
}

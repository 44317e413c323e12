package llc.itdev.incy.platform

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Exit code and merged stdout/stderr of one command; a negative code means it did not run. */
data class CommandResult(val exitCode: Int, val output: String)

/**
 * Runs a firewall command directly (no shell), waiting up to [timeoutSeconds]. A command that
 * cannot start or times out gives exit code -1 with the reason as output.
 */
fun runFirewallCommand(command: List<String>, timeoutSeconds: Long = 15): CommandResult = try {
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    // Output is drained on another thread so a chatty command cannot fill the pipe and stall.
    val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        CommandResult(-1, "${command.first()} timed out after ${timeoutSeconds}s")
    } else {
        CommandResult(process.exitValue(), runCatching { output.get(2, TimeUnit.SECONDS) }.getOrDefault(""))
    }
} catch (e: Exception) {
    CommandResult(-1, "${command.firstOrNull()} failed to start: ${e.message}")
}

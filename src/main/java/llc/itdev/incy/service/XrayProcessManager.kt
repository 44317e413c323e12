/*
 * Runs the xray core inside the process through the IncyCore native bridge, and keeps a running
 * flag and a bounded log buffer for it. startXray loads the native library if needed, stops any
 * earlier instance, writes the config to disk and starts the core. It then launches a monitor
 * coroutine that polls whether the core is alive and may log memory use. stop() cancels that
 * monitor before stopping the core, and both the monitor and stop() clear runningFlow. waitForPort
 * separately polls a loopback TCP connect until the SOCKS port accepts.
 */
package llc.itdev.incy.service

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.CoreController
import llc.itdev.incy.platform.ProcessMemoryDiagnostics
import org.json.JSONObject

class XrayProcessManager {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pendingJob: Job? = null
    private var monitorJob: Job? = null

    private val runningFlow = MutableStateFlow(false)
    private val isRunning: StateFlow<Boolean> = runningFlow.asStateFlow()

    private val logLines = MutableStateFlow<List<String>>(emptyList())
    private val logs: StateFlow<List<String>> = logLines.asStateFlow()

    fun startXray(config: String): Result<Unit> {
        return try {
            // Make sure the incycore native library is loaded
            if (!IncyCore.isNativeLoaded()) {
                if (!IncyCore.init()) {
                    return Result.failure(Exception("Failed to load incycore native library"))
                }
            }
            // Checking the native state as well means a core that is running while the flag is
            // false is still stopped before the new start.
            if (runningFlow.value || IncyCore.xrayIsRunning()) {
                stop()
            }
            // Cancel previous monitor job and start a fresh one
            monitorJob?.cancel()

            // Write config to disk
            val configFile = AppPaths.xrayConfigFile
            configFile.parentFile?.mkdirs()
            configFile.writeText(config)
            // Load geo data files before xray starts
            IncyCore.initGeoFiles()
            AppLogger.info("XrayProc", "Starting xray via incycore...")
            // A null result means success; any other value is the error text, returned as the
            // failure message.
            val startErr = IncyCore.xrayStart(config)
            if (startErr != null) {
                AppLogger.error("XrayProc", "xray start failed: $startErr")
                appendLog("[XrayProcessManager] xray start failed: $startErr")
                return Result.failure(Exception(startErr))
            }
            runningFlow.value = true
            appendLog("[XrayProcessManager] xray started via incycore")
            AppLogger.info("XrayProc", "xray started, version: ${IncyCore.getXrayVersion()}")

            // Memory snapshots are logged only when the config names an error log file
            val configJson = JSONObject(config)
            val logObj = configJson.optJSONObject("log")
            // Example: a log object with loglevel "warning" and error "/tmp/e.log" gives a File. A
            // missing log object, loglevel "none", or an error path that is blank or "none" gives
            // null. The File is only used as a yes/no flag.
            val errorLogFile = if (logObj == null || logObj.optString("loglevel").equals("none", ignoreCase = true)) {
                null
            } else {
                val errorPath = logObj.optString("error")
                if (errorPath.isBlank() || errorPath.equals("none", ignoreCase = true)) null else File(errorPath)
            }
            val shouldLogMemory = errorLogFile != null
            // Watch the xray process and periodically log memory usage
            monitorJob = scope.launch {
                var ticks = 0
                while (isActive) {
                    // With a 3000 ms delay per tick, snapshots come at tick 0 and then every tenth
                    // tick, about every 30 seconds.
                    if (shouldLogMemory && ticks % 10 == 0) {
                        AppLogger.info("XrayMemory", ProcessMemoryDiagnostics.snapshot())
                    }
                    ticks++
                    delay(3000)
                    // Checked after the delay, so an exit is noticed only within 3s; runningFlow
                    // is cleared here without calling stop().
                    if (!IncyCore.xrayIsRunning()) {
                        runningFlow.value = false
                        appendLog("[XrayProcessManager] xray stopped unexpectedly")
                        break
                    }
                }
            }

            // Health check
            Thread.sleep(300)
            if (!IncyCore.xrayIsRunning()) {
                stop()
                return Result.failure(Exception("xray exited immediately after start"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            // Any throw after the core started, such as invalid JSON in config, stops it again;
            // errors from stop() are swallowed so the original exception is returned.
            try { stop() } catch (_: Exception) {}
            Result.failure(e)
        }
    }

    fun stop() {
        pendingJob = null
        monitorJob?.cancel()
        monitorJob = null
        // Nothing runs in process while the core was never loaded (the helper's TUN path).
        val stopErr = if (IncyCore.isNativeLoaded()) IncyCore.xrayStop() else null
        // An error is logged only if the core still reports running, so errors from stopping a
        // core that has already stopped are not logged.
        if (stopErr != null && IncyCore.xrayIsRunning()) {
            AppLogger.error("XrayProc", "xray stop error: $stopErr")
        }
        runningFlow.value = false
        appendLog("[XrayProcessManager] xray stopped")
    }

    suspend fun waitForPort(port: Int = CoreController.SOCKS_PORT, timeoutMs: Long = 20000L): Boolean {
        val start = System.currentTimeMillis()
        var attempts = 0
        // Each attempt can take up to the 1000 ms connect timeout, so the total wait can overrun
        // timeoutMs by about one attempt.
        while (System.currentTimeMillis() - start < timeoutMs) {
            attempts++
            if (isPortOpen(port, 1000)) {
                val elapsed = System.currentTimeMillis() - start
                appendLog("[XrayProcessManager] SOCKS5 :$port ready after ${elapsed}ms (attempt $attempts)")
                return true
            }
            // Refused connections return fast, so the first nine retries are 100 ms apart and
            // later ones 300 ms apart.
            delay(if (attempts < 10) 100L else 300L)
        }
        appendLog("[XrayProcessManager] SOCKS5 :$port did not respond within ${timeoutMs}ms ($attempts attempts)")
        return false
    }

    private fun isPortOpen(port: Int, timeout: Int): Boolean {
        return try {
            // Any failure, whether refused, timed out or otherwise, counts as closed; use closes
            // the socket either way.
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), timeout) }
            true
        } catch (e: Exception) { false }
    }

    private fun appendLog(msg: String) {
        // Keeps at most 2000 entries: at 2000 lines, subList(1, 2000) drops the oldest one before
        // the new line is added.
        logLines.value = if (logLines.value.size >= 2000)
            logLines.value.subList(logLines.value.size - 1999, logLines.value.size) + msg
        else
            logLines.value + msg
        AppLogger.writeLine(msg)
    }
}

/*
 * Makes the app run as one primary process per user and carries links from later launches to that
 * process. tryAcquire picks the role. On Windows it defers to WindowsSingleInstance. Elsewhere it
 * takes an exclusive lock on a file in the cache dir; the holder serves a Unix domain socket or
 * polls an ipc directory of .url files. A launch that loses the lock forwards its first "://"
 * argument, or __SHOW__, and returns false. Received text reaches collectors of urls, and shutdown
 * hooks undo the lock, socket and Windows state.
 */
package llc.itdev.incy.service

import java.io.File
import java.io.FileFilter
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.lang.management.ManagementFactory
import java.nio.channels.Channels
import java.nio.channels.FileLock
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.PlatformInfo
import llc.itdev.incy.platform.WindowsSingleInstance

object SingleInstance {

    /**
     * Set only by the primary after a successful lock and kept open for the life of the process,
     * since closing the file's channel would release the lock; cleanup clears it.
     */
    private var lockFile: RandomAccessFile? = null
    private var fileLock: FileLock? = null
    /**
     * Set only when the Unix socket binds; cleanup closes it, which makes the pending accept fail
     * and ends the serveUnixSocket loop.
     */
    private var serverChannel: ServerSocketChannel? = null
    /**
     * IO dispatcher scope for the blocking accept loop and the polling listener; it is never
     * cancelled, so the polling loop runs until the process ends.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private fun lockFilePath() = File(AppPaths.cacheDir, "incy.lock")
    private fun socketPath() = File(AppPaths.cacheDir, "incy.sock").toPath()
    private fun ipcDir() = File(AppPaths.cacheDir, "ipc")

    /**
     * With replay 0, a value emitted while nothing collects is dropped; the 16 extra slots only
     * let emit go on without suspending while collectors lag.
     */
    private val _urls = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 16)
    val urls: SharedFlow<String> = _urls

    /**
     * Replay 1 keeps the latest show request, so a collector that subscribes after requestShow
     * still receives it.
     */
    private val _shows = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 8)
    val shows: SharedFlow<Unit> = _shows

    /**
     * tryEmit never suspends, and its result is ignored, so a request that finds the buffer full
     * is lost.
     */
    fun requestShow() {
        _shows.tryEmit(Unit)
    }

    /**
     * Returns true when this process should go on as the primary and false when it has handed its
     * link to a running primary. Any exception while locking also yields true.
     */
    fun tryAcquire(args: Array<String>): Boolean {
        System.err.println("[SingleInstance] tryAcquire: args=${args.toList()}")
        if (PlatformInfo.isWindows) {
            return if (WindowsSingleInstance.acquire()) {
                WindowsSingleInstance.listenForUrls { url ->
                    dispatchUrl(url)
                }
                Runtime.getRuntime().addShutdownHook(Thread { releaseWindowsInstance() })
                System.err.println("[SingleInstance] Primary instance acquired (Win32 event)")
                true
            } else {
                // On Windows a launch with no link sends an empty string; the primary's
                // dispatchUrl turns blank text into __SHOW__.
                val url = args.firstOrNull { "://" in it } ?: ""
                WindowsSingleInstance.send(url)
                System.err.println("[SingleInstance] Secondary instance, forwarded url=${url.take(80)}")
                false
            }
        }
        lockFilePath().parentFile?.mkdirs()
        try {
            val file = RandomAccessFile(lockFilePath(), "rw")
            // tryLock returns null at once, without blocking, when another process holds the lock;
            // that null makes this launch secondary.
            val acquired = file.channel.tryLock()
            if (acquired != null) {
                lockFile = file
                fileLock = acquired
                if (PlatformInfo.isWindows) startFileIpcListener() else startUnixServer()
                // cleanup runs on normal JVM exit or a termination signal, but not after a hard
                // kill; a stale socket file left that way is removed by the next startUnixServer.
                Runtime.getRuntime().addShutdownHook(Thread { cleanup() })
                System.err.println("[SingleInstance] Primary instance acquired")
                return true
            }
            // Closing this handle that lost leaves the primary's lock untouched.
            file.close()
            // Secondary instance: forward URL or focus signal via socket/file IPC
            var sent = false
            for (attempt in 0 until 3) {
                val url = args.firstOrNull { "://" in it }
                // An argument list with no "://" entry, empty or not, asks the primary to show
                // its window.
                val payload = url ?: "__SHOW__"
                // Off Windows the socket is tried first and the file drop only if it fails, so a
                // primary that fell back to file IPC still receives the payload.
                val ok = if (PlatformInfo.isWindows) forwardViaFileIpc(payload) else forwardViaUnixSocket(payload) || forwardViaFileIpc(payload)
                // Up to three attempts with 150 ms pauses between them, and none after the last; the
                // first success ends the loop, so a payload is delivered once.
                if (ok) { sent = true; break } else if (attempt < 2) Thread.sleep(150)
            }
            System.err.println("[SingleInstance] Secondary instance, forwarded=$sent")
            return false
        } catch (e: Exception) {
            System.err.println("[SingleInstance] Lock error: ${e.message}, proceeding as primary")
            return true
        }
    }

    /**
     * Deletes any socket file from an earlier run, because bind fails on an existing path, then
     * binds and hands the channel to the accept loop. Any failure switches this primary to the
     * polling listener, which forwarders reach through their fallback.
     */
    private fun startUnixServer() {
        try {
            socketPath().toFile().delete()
            val channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
            channel.bind(java.net.UnixDomainSocketAddress.of(socketPath()))
            serverChannel = channel
            scope.launch { serveUnixSocket(channel) }
            System.err.println("[SingleInstance] Unix socket server started: ${socketPath()}")
        } catch (e: Exception) {
            System.err.println("[SingleInstance] Unix socket failed: ${e.message}, falling back to file IPC")
            startFileIpcListener()
        }
    }

    /** Accepts connections from secondary instances and emits each received URL. */
    private suspend fun serveUnixSocket(channel: ServerSocketChannel) {
        // Serves one client at a time: each connection is read and closed before the next accept.
        // An error on one client is swallowed and the loop goes on.
        while (channel.isOpen) {
            try {
                channel.accept().use { client ->
                    // All the sender wrote, up to its newline or the end of the stream.
                    val url = Channels.newInputStream(client).bufferedReader().readLine().orEmpty().trim()
                    // A client that connects and sends nothing makes readLine return null, which
                    // orEmpty turns into "", so nothing is emitted.
                    if (url.isNotBlank()) {
                        _urls.emit(url)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /** Polls the IPC directory for .url files written by secondary instances */
    private fun startFileIpcListener() {
        val dir = ipcDir()
        dir.mkdirs()
        scope.launch {
            while (true) {
                try {
                    // The filter skips half-written drops, whose names end in .url.tmp and so have
                    // the extension tmp. Name order follows the millisecond prefix, so for example
                    // 1000_x.url is handled before 1001_y.url.
                    dir.listFiles(FileFilter { f -> f.extension == "url" })
                        ?.sortedBy { it.name }
                        ?.forEach { file ->
                            val url = try { file.readText().trim() } catch (_: Exception) { "" }
                            // The file is deleted even when empty or unreadable; once the delete
                            // succeeds, the next poll cannot handle it again.
                            try { file.delete() } catch (_: Exception) {}
                            if (url.isNotBlank()) {
                                System.err.println("[SingleInstance] Received via file IPC: $url")
                                _urls.emit(url)
                            }
                        }
                } catch (_: Exception) {}
                // Polls every 300 ms, so a forwarded link waits up to about that long.
                delay(300)
            }
        }
        System.err.println("[SingleInstance] File IPC listener started: $dir")
    }

    /**
     * Sends the payload as one UTF-8 line ending in \n, which the server's readLine expects. It
     * returns false when nothing listens at the socket path, and the caller then tries the file
     * drop.
     */
    private fun forwardViaUnixSocket(url: String): Boolean {
        return try {
            // The channel is closed on every path, a failed connect or write included.
            SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
                channel.connect(java.net.UnixDomainSocketAddress.of(socketPath()))
                val data = "$url\n".toByteArray(Charsets.UTF_8)
                channel.write(java.nio.ByteBuffer.wrap(data))
            }
            System.err.println("[SingleInstance] Forwarded via Unix socket: $url")
            true
        } catch (e: Exception) {
            System.err.println("[SingleInstance] Unix socket forward failed: ${e.message}")
            false
        }
    }

    private fun forwardViaFileIpc(url: String): Boolean {
        return try {
            ipcDir().mkdirs()
            // Millisecond time orders the drops for the listener, and nanoTime makes the names of
            // two sends in the same millisecond differ.
            val file = File(ipcDir(), "${System.currentTimeMillis()}_${System.nanoTime()}.url")
            // The file is written under a .tmp name and then renamed to its final .url name, so a
            // poll never reads it before the write ends.
            val tmp = File(ipcDir(), file.name + ".tmp")
            tmp.writeText(url)
            // renameTo reports failure by returning false, so it is turned into an exception to
            // reach the false return.
            if (!tmp.renameTo(file)) throw java.io.IOException("could not rename ${tmp.name}")
            System.err.println("[SingleInstance] Forwarded via file IPC: $url")
            true
        } catch (e: Exception) {
            System.err.println("[SingleInstance] File IPC failed: ${e.message}")
            false
        }
    }

    /**
     * Points the incy, awg and amneziawg schemes at the app's launcher in the current user's
     * registry classes, so a clicked link starts the app with the link as its argument. Does
     * nothing off Windows, and logs and returns when no launcher is found.
     */
    fun registerUrlScheme() {
        if (!PlatformInfo.isWindows) return
        try {
            // jpackage launchers set jpackage.app-path; without it the running process's command
            // is used, which under a plain JVM is java.exe or javaw.exe.
            val exePath = System.getProperty("jpackage.app-path") ?: ProcessHandle.current().info().command().orElse(null)
            // Reject JVM and bundled runtime executables; only a packaged launcher .exe is registered
            val launcherExe: String? = run {
                if (exePath.isNullOrBlank()) return@run null
                val exe = File(exePath)
                val name = exe.name.lowercase()
                if (!name.endsWith(".exe")) return@run null
                if (exePath.contains("\\runtime\\", ignoreCase = true)) return@run null
                if (name == "java.exe" || name == "javaw.exe") return@run null
                if (!exe.exists()) return@run null
                if (!exe.isAppBinary()) return@run null
                exe.absolutePath
            }
            val launcherExeFallback = launcherExe?.let { File(it) }
            // Falls back to an incy.exe beside the process or in one of three ancestors; for
            // \x\runtime\bin\javaw.exe the search checks bin, runtime, x and the root.
            val finalExe = launcherExeFallback ?: run {
                // Walk up to four parent directories of the running process looking for incy.exe
                val base = exePath?.let { File(it).parentFile }
                var walk = base
                repeat(4) {
                    val cand = walk?.let { File(it, "incy.exe") }
                    if (cand != null && cand.exists() && cand.isAppBinary()) {
                        return@run cand
                    }
                    walk = walk?.parentFile
                }
                null
            }
            if (finalExe == null) {
                System.err.println("[SingleInstance] Skipping URL scheme registration — couldn't find a usable incy.exe path (got: $exePath)")
                return
            }
            System.err.println("[SingleInstance] Registering incy:// with exe: ${finalExe.absolutePath}")
            // Each scheme gets three reg adds: the default value naming it a URL protocol, an
            // empty URL Protocol value, and an open command that passes the link as a quoted %1.
            // Each command gets up to three seconds, and its exit status is not checked.
            listOf("incy", "awg", "amneziawg").forEach { scheme ->
                listOf(
                    listOf("reg", "add", "HKCU\\Software\\Classes\\$scheme", "/ve", "/d", "URL:$scheme Protocol", "/f"),
                    listOf("reg", "add", "HKCU\\Software\\Classes\\$scheme", "/v", "URL Protocol", "/d", "", "/f"),
                    listOf("reg", "add", "HKCU\\Software\\Classes\\$scheme\\shell\\open\\command", "/ve", "/d", "\"${finalExe.absolutePath}\" \"%1\"", "/f")
                ).forEach { cmd ->
                    ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor(3, java.util.concurrent.TimeUnit.SECONDS)
                }
            }
        } catch (e: Exception) {
            System.err.println("[SingleInstance] URL scheme registration failed: ${e.message}")
        }
    }

    /**
     * A file counts only when its folder also holds a runtime or app subdirectory; a file with no
     * parent fails.
     */
    private fun File.isAppBinary(): Boolean {
        val parent = this.parentFile ?: return false
        return File(parent, "runtime").isDirectory || File(parent, "app").isDirectory
    }

    /**
     * Writes incy.desktop under ~/.local/share/applications, replacing any earlier one, then makes
     * it the default handler for the three schemes. Returns without change off Linux or when no
     * command is found.
     */
    fun registerLinuxUrlScheme() {
        if (!PlatformInfo.isLinux) return
        try {
            val appsDir = File(System.getProperty("user.home"), ".local/share/applications")
            appsDir.mkdirs()
            // The first installed path wins over the running process's command; with only
            // /usr/bin/incy present, the line becomes Exec=/usr/bin/incy %u.
            val execArgs = listOf("/opt/incy/bin/incy", "/usr/bin/incy", "/usr/local/bin/incy")
                .firstOrNull { File(it).exists() }?.let { listOf(it) }
                ?: ProcessHandle.current().info().command().orElse(null)
                    // A JVM runs the program only with its jar and the options it was started with
                    // (such as the resources dir), so the entry names them all.
                    ?.let { if (File(it).name == "java") listOf(it) + ManagementFactory.getRuntimeMXBean().inputArguments + "-jar" + File(SingleInstance::class.java.protectionDomain.codeSource.location.toURI()).path else listOf(it) }
                ?: return
            // As the Desktop Entry specification asks: an argument with a reserved character goes in
            // double quotes, its ", `, $ and \ escaped; then each \ is doubled, as the file's string
            // values are unescaped before the arguments are split.
            val execPath = execArgs.joinToString(" ") { arg ->
                if (arg.none { it in " \t\n\"'\\><~|&;$*?#()`" }) arg else "\"" + arg.replace(Regex("[\"`$\\\\]")) { "\\" + it.value } + "\""
            }.replace("\\", "\\\\")
            // trimIndent strips the shared indentation so each key starts its own line.
            File(appsDir, "incy.desktop").writeText("""
                [Desktop Entry]
                Name=INCY
                Comment=INCY Client
                Exec=$execPath %u
                Icon=incy
                Terminal=false
                Type=Application
                Categories=Network;VPN;
                MimeType=x-scheme-handler/incy;x-scheme-handler/awg;x-scheme-handler/amneziawg;
                StartupWMClass=incy
            """.trimIndent())
            // The wait is up to five seconds and the exit status is unchecked; a missing xdg-mime
            // shows up as the exception logged below.
            ProcessBuilder(listOf("xdg-mime", "default", "incy.desktop",
                "x-scheme-handler/incy", "x-scheme-handler/awg", "x-scheme-handler/amneziawg"))
                .redirectErrorStream(true).start().waitFor(5, java.util.concurrent.TimeUnit.SECONDS)
        } catch (e: Exception) {
            System.err.println("[SingleInstance] Linux URL scheme registration failed: ${e.message}")
        }
    }

    /**
     * Each step has its own try, so one failure does not skip the rest. The lock is released
     * before its file is deleted, and the server is closed before its socket path is removed.
     */
    private fun cleanup() {
        try { serverChannel?.close(); serverChannel = null } catch (_: Exception) {}
        try { fileLock?.release(); fileLock = null } catch (_: Exception) {}
        try { lockFile?.close(); lockFile = null } catch (_: Exception) {}
        try { lockFilePath().delete() } catch (_: Exception) {}
        try { socketPath().toFile().delete() } catch (_: Exception) {}
        try { WindowsSingleInstance.release() } catch (_: Exception) {}
    }

    /**
     * Blank text, as sent by a Windows launch with no link, becomes the same __SHOW__ marker the
     * other path forwards. emit runs inside scope because this callback cannot suspend.
     */
    private fun dispatchUrl(url: String) {
        val cleaned = if (url.isBlank()) "__SHOW__" else url
        scope.launch { _urls.emit(cleaned) }
    }

    private fun releaseWindowsInstance() {
        WindowsSingleInstance.release()
    }
}

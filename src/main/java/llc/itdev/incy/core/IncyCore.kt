/*
 * Loads the incycore native library through JNA and exposes its C functions as Kotlin calls for
 * memory tuning, geo assets, the xray, tun2socks, SSTP, OpenConnect and AmneziaWG tunnels, traffic
 * stats and pings. init() must succeed first, because most wrappers go through requireLib() and
 * throw IllegalStateException while the library is unloaded. Calls that return a C string pass it
 * through extractAndFree, so Kotlin takes ownership of each such buffer and frees it after
 * copying. initGeoFiles() picks one geo directory in a fixed order and may start a background
 * download that keeps the geo_current directory fresh for later runs.
 */
package llc.itdev.incy.core

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.win32.W32APIOptions
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.PlatformInfo
import llc.itdev.incy.service.AppLogger

object IncyCore {

    private const val TAG = "IncyCore"

    /**
     * Holds the JNA proxy once Native.load succeeds; requireLib() and the null-tolerant wrappers
     * read it directly.
     */
    private var lib: IncycoreLib? = null
    /**
     * Set only after IncycoreInitMemory returns, so a failed init() leaves it false and the next
     * init() call tries the whole load again.
     */
    private var initialized = false

    /**
     * Returns true right away once loaded; otherwise resolves the library path, loads it and runs
     * IncycoreInitMemory before anything else touches the native side.
     */
    fun init(): Boolean {
        if (initialized) return true

        return try {
            val libName = findLibraryName()

            // On Windows, add the bin dir to the DLL search path before JNA loads
            // incycore.dll, so native dependencies shipped next to it can be found.
            if (PlatformInfo.isWindows) {
                addWindowsDllSearchDir(AppPaths.binDir)
            }

            AppLogger.info(TAG, "Loading incycore from: $libName")
            // Accepts either an absolute path or the bare name "incycore" from findLibraryName;
            // with the bare name JNA applies the platform naming and its own search path.
            lib = Native.load(libName, IncycoreLib::class.java)

            lib!!.IncycoreInitMemory()
            initialized = true
            // getVersion() and getXrayVersion() read lib directly, so they already work here even
            // though they run right after the flag is set.
            AppLogger.info(TAG, "incycore loaded, version: ${getVersion()}, xray: ${getXrayVersion()}")
            true
        } catch (e: Throwable) {
            AppLogger.error(TAG, "Failed to load incycore: ${e.message}")
            unsupportedPlatformReason()?.let { AppLogger.error(TAG, it) }
            false
        }
    }

    /**
     * If this OS/runtime is unsupported (BSD, musl-based distros), returns a
     * user-facing explanation of why and what to do.
     * Null when the platform is supported.
     */
    fun unsupportedPlatformReason(): String? {
        if (PlatformInfo.isBsd) {
            return "${PlatformInfo.osName} is not a supported platform. INCY ships " +
                "native libraries for Linux (glibc), Windows and macOS only. xray-core " +
                "itself runs on FreeBSD, but this desktop app additionally needs " +
                "Compose/skiko, which publishes no FreeBSD build (JetBrains: CMP-4311, " +
                "'Not Planned')."
        }
        if (PlatformInfo.isMusl) {
            return "musl-based distributions (Alpine and similar) are not supported. " +
                "Two upstream blockers: Compose's skiko renderer is linked against " +
                "glibc (needs ld-linux + __sprintf_chk/__memcpy_chk, absent from musl " +
                "and gcompat; JetBrains CMP-4001 is unresolved), and Go c-shared " +
                "libraries like incycore still crash when dlopen'd under musl " +
                "(golang/go#13492, open since 2015). Use a glibc distribution, or run " +
                "INCY via Flatpak."
        }
        return null
    }

    /**
     * Minimal JNA view of three kernel32 entry points; loaded with UNICODE_OPTIONS so WString
     * arguments reach the wide-character Win32 calls.
     */
    private interface Kernel32Ext : Library {
        fun SetDefaultDllDirectories(directoryFlags: Int): Int
        fun AddDllDirectory(path: WString): Pointer
        fun SetDllDirectoryW(path: WString): Int
    }

    /**
     * Adds [dir] to the Win32 DLL search path so native dependencies placed
     * next to incycore are found.
     *
     * `SetDefaultDllDirectories` limits the search to the default directories,
     * System32 and directories registered via `AddDllDirectory`; [dir] is then
     * registered and also set via `SetDllDirectoryW`.
     */
    private fun addWindowsDllSearchDir(dir: File) {
        try {
            val kernel32 = Native.load("kernel32", Kernel32Ext::class.java, W32APIOptions.UNICODE_OPTIONS)
            val LOAD_LIBRARY_SEARCH_DEFAULT_DIRS = 0x00001000
            val LOAD_LIBRARY_SEARCH_USER_DIRS = 0x00000400
            val LOAD_LIBRARY_SEARCH_SYSTEM32 = 0x00000800
            // The three flags OR together to 0x1C00. Return values of all three calls are ignored;
            // only an exception reaches the warning below, and the library load then goes ahead
            // anyway.
            kernel32.SetDefaultDllDirectories(
                LOAD_LIBRARY_SEARCH_DEFAULT_DIRS or
                LOAD_LIBRARY_SEARCH_USER_DIRS or
                LOAD_LIBRARY_SEARCH_SYSTEM32
            )
            kernel32.AddDllDirectory(WString(dir.absolutePath))
            kernel32.SetDllDirectoryW(WString(dir.absolutePath))
            AppLogger.info(TAG, "Windows DLL search path += ${dir.absolutePath}")
        } catch (e: Exception) {
            AppLogger.warn(TAG, "Failed to extend DLL search path: ${e.message}")
        }
    }

    /**
     * Resolves the library to load: an architecture-specific file in binDir, then a generic file
     * in binDir, then the bare name. On macOS with os.arch "x86_64" it tries libincycore-x64.dylib
     * and then libincycore.dylib; with "aarch64" it tries libincycore.dylib for both steps.
     */
    private fun findLibraryName(): String {
        val binDir = AppPaths.binDir
        // The library must match the arch of the running JVM, so use os.arch.
        val osArch = System.getProperty("os.arch")?.lowercase() ?: ""
        // The match is a substring test, so any os.arch value containing "arm", as well as
        // "aarch64", counts as ARM.
        val isArmJvm = osArch.contains("aarch64") || osArch.contains("arm")

        val platformSpecific = when {
            PlatformInfo.isWindows -> File(binDir, "incycore.dll")
            PlatformInfo.isMac -> if (isArmJvm) File(binDir, "libincycore.dylib")
                                  else          File(binDir, "libincycore-x64.dylib")
            else -> File(binDir, "libincycore.so")
        }
        if (platformSpecific.exists()) return platformSpecific.absolutePath

        val localFallback = when {
            PlatformInfo.isWindows -> File(binDir, "incycore.dll")
            PlatformInfo.isMac -> File(binDir, "libincycore.dylib")
            else -> File(binDir, "libincycore.so")
        }
        if (localFallback.exists()) return localFallback.absolutePath

        // Neither file exists, so this bare name leaves the lookup to JNA's library search.
        return "incycore"
    }

    /**
     * Copies a C string returned by incycore into a Java String and frees the native buffer with
     * JNA's free. Each pointer must come from a native call that hands over ownership and must be
     * passed here once; null yields null without a free.
     */
    private fun extractAndFree(cStr: Pointer?): String? {
        if (cStr == null) return null
        val result = cStr.getString(0)
        Native.free(Pointer.nativeValue(cStr))
        return result
    }

    /**
     * Shared guard for the wrappers that must not run before init(); it throws
     * IllegalStateException instead of calling through a null proxy.
     */
    private fun requireLib(): IncycoreLib {
        return lib ?: throw IllegalStateException("IncyCore not initialized. Call init() first.")
    }

    // ──────────────────────────────────────────────────────────────────────
    // Memory limits
    // ──────────────────────────────────────────────────────────────────────

    fun setMemoryLimit(maxMB: Int) {
        // Two 10-bit shifts turn megabytes into bytes, widened to Long first so large values do
        // not overflow Int: 512 MB becomes 536,870,912 bytes.
        val bytes = maxMB.toLong() shl 10 shl 10
        requireLib().IncycoreMemorySetLimit(bytes)
    }

    fun setGCPercent(percent: Int) {
        requireLib().IncycoreMemorySetGCPercent(percent)
    }

    fun releaseMemory() {
        // Unlike the other memory calls this is silently skipped when the library is not loaded.
        lib?.IncycoreReleaseMemory()
    }

    // ──────────────────────────────────────────────────────────────────────
    // Assets & MPH Cache
    // ──────────────────────────────────────────────────────────────────────

    fun setAssetsPath(path: String) {
        requireLib().IncycoreSetAssetsPath(path)
    }

    /**
     * Points incycore at the first geo directory found, in this order: the active profile's geo
     * dir (either file), geo_trimmed (both files, only with an active profile), geo_current (both
     * files), binDir (either file), then dataDir/geo (either file). Only the geo_current and
     * binDir branches start a background refresh. Each branch calls setAssetsPath, which throws if
     * init() has not succeeded.
     */
    fun initGeoFiles() {
        // Per-profile geo files have highest priority
        val profileGeoDir = AppPaths.activeProfileGeoPath
        val trimmedDir = File(AppPaths.dataDir, "geo_trimmed")
        if (profileGeoDir != null) {
            val pd = File(profileGeoDir)
            if (pd.exists()) {
                val hasIp = File(pd, "geoip.dat").exists()
                val hasSite = File(pd, "geosite.dat").exists()
                if (hasIp || hasSite) {
                    val path = pd.absolutePath
                    // On Windows every chosen path goes through toWindowsShortPath before being
                    // handed to the native side.
                    val actualPath = if (PlatformInfo.isWindows) toWindowsShortPath(path) else path
                    setAssetsPath(actualPath)
                    AppLogger.debug(TAG, "Geo assets (profile): $actualPath")
                    return
                }
            }
        }
        // Trimmed geo (only if a profile is active)
        if (profileGeoDir != null &&
            File(trimmedDir, "geoip.dat").exists() && File(trimmedDir, "geosite.dat").exists()) {
            val path = trimmedDir.absolutePath
            val actualPath = if (PlatformInfo.isWindows) toWindowsShortPath(path) else path
            setAssetsPath(actualPath)
            AppLogger.debug(TAG, "Geo assets (trimmed): $actualPath")
            return
        }
        // Previously refreshed geo (must come before bundled geo)
        val refreshedDir = File(AppPaths.dataDir, "geo_current")
        if (File(refreshedDir, "geoip.dat").exists() && File(refreshedDir, "geosite.dat").exists()) {
            val path = refreshedDir.absolutePath
            val actualPath = if (PlatformInfo.isWindows) toWindowsShortPath(path) else path
            setAssetsPath(actualPath)
            AppLogger.debug(TAG, "Geo assets (refreshed): $actualPath")
            // The refresh downloads into geo_current only; the path set just above stays in use
            // until initGeoFiles runs again.
            refreshBundledGeoIfStale()
            return
        }
        // Bundled geo in binDir
        val binGeo = AppPaths.binDir
        if (File(binGeo, "geoip.dat").exists() || File(binGeo, "geosite.dat").exists()) {
            val path = binGeo.absolutePath
            val actualPath = if (PlatformInfo.isWindows) toWindowsShortPath(path) else path
            setAssetsPath(actualPath)
            AppLogger.debug(TAG, "Geo assets (bundled): $actualPath")
            refreshBundledGeoIfStale()
            return
        }
        // Legacy: dataDir/geo
        val legacyDir = File(AppPaths.dataDir, "geo")
        if (File(legacyDir, "geosite.dat").exists() || File(legacyDir, "geoip.dat").exists()) {
            val path = legacyDir.absolutePath
            val actualPath = if (PlatformInfo.isWindows) toWindowsShortPath(path) else path
            setAssetsPath(actualPath)
            AppLogger.warn(TAG, "Geo assets (legacy dataDir fallback — binDir missing geo): $actualPath")
            return
        }
        AppLogger.error(TAG, "No geo files found in binDir=${binGeo.absolutePath} or legacyDir=${legacyDir.absolutePath}")
    }

    /**
     * Converts a Windows path to its 8.3 short-name equivalent to lose spaces.
     * Falls back to the original path if no short name can be obtained.
     */
    private fun toWindowsShortPath(path: String): String {
        // Runs cmd with the path quoted inside a for loop and reads the expanded %~sI value. Any
        // exception, such as cmd failing to start, returns the path unchanged.
        return try {
            // The cmd "for" expansion %~sI prints the 8.3 short form of the path; if short names
            // are disabled it prints the long path unchanged. /u makes cmd write it as UTF-16LE,
            // not in the console's code page, so non-Latin characters read back unchanged.
            val process = ProcessBuilder("cmd", "/u", "/c", "for %I in (\"$path\") do @echo %~sI")
                .redirectErrorStream(true)
                .start()
            // The output is read to the end before waitFor, so the process cannot stall on a full
            // pipe; the 3-second wait result is ignored.
            val output = process.inputStream.bufferedReader(Charsets.UTF_16LE).readText().trim()
            process.waitFor(3, TimeUnit.SECONDS)
            // A blank result or one still holding "%" means the variable was not expanded, so the
            // original path is used instead.
            if (output.isNotBlank() && !output.contains("%")) output else path
        } catch (_: Exception) {
            path
        }
    }

    /**
     * This and the other string-returning wrappers return whatever text the native call produced,
     * or null when it returns a null pointer; the meaning of null versus text is set by incycore.
     */
    fun cutGeoData(datDir: String, dstDir: String, cutCodeJSON: String): String? {
        val cStr = requireLib().IncycoreCutGeoData(datDir, dstDir, cutCodeJSON)
        return extractAndFree(cStr)
    }

    fun mphCacheBuild(configJSON: String, assetsPath: String, outputPath: String): String? {
        val cStr = requireLib().IncycoreMphCacheBuild(configJSON, assetsPath, outputPath)
        return extractAndFree(cStr)
    }

    fun mphCacheExists(cachePath: String): Boolean {
        // The native call returns an int flag; any nonzero value counts as the cache existing.
        return requireLib().IncycoreMphCacheExists(cachePath) != 0
    }

    fun setMphCachePath(cachePath: String) {
        requireLib().IncycoreSetMphCachePath(cachePath)
    }

    // ──────────────────────────────────────────────────────────────────────
    // XRay
    // ──────────────────────────────────────────────────────────────────────

    fun xrayStart(configJSON: String): String? {
        val cStr = requireLib().IncycoreXrayStart(configJSON)
        return extractAndFree(cStr)
    }

    fun xrayStop(): String? {
        val cStr = requireLib().IncycoreXrayStop()
        return extractAndFree(cStr)
    }

    fun xrayIsRunning(): Boolean {
        // Returns false without throwing when the library is not loaded, because null compared
        // with 1 is false; only exactly 1 means running.
        return lib?.IncycoreXrayIsRunning() == 1
    }

    // ──────────────────────────────────────────────────────────────────────
    // TUN2SOCKS
    // ──────────────────────────────────────────────────────────────────────

    fun tun2socksStart(tunFd: Int = -1, configYAML: String): String? {
        val cStr = requireLib().IncycoreTun2SocksStart(tunFd, configYAML)
        return extractAndFree(cStr)
    }

    fun tun2socksStop(): String? {
        val cStr = requireLib().IncycoreTun2SocksStop()
        return extractAndFree(cStr)
    }

    fun tun2socksIsRunning(): Boolean {
        return lib?.IncycoreTun2SocksIsRunning() == 1
    }

    // ──────────────────────────────────────────────────────────────────────
    // Combined VPN
    // ──────────────────────────────────────────────────────────────────────

    fun startVPN(xrayConfig: String, tunFd: Int = -1, tun2socksConfig: String): String? {
        val cStr = requireLib().IncycoreStartVPN(xrayConfig, tunFd, tun2socksConfig)
        return extractAndFree(cStr)
    }

    fun stopVPN(): String? {
        val cStr = requireLib().IncycoreStopVPN()
        return extractAndFree(cStr)
    }

    // ──────────────────────────────────────────────────────────────────────
    // Stats
    // ──────────────────────────────────────────────────────────────────────

    data class TrafficStats(
        val txPackets: Long = 0,
        val txBytes: Long = 0,
        val rxPackets: Long = 0,
        val rxBytes: Long = 0
    )

    fun getStats(): TrafficStats {
        /**
         * Without a loaded library this returns all-zero stats instead of throwing.
         */
        val l = lib ?: return TrafficStats()
        val txPkt = com.sun.jna.ptr.LongByReference()
        val txB = com.sun.jna.ptr.LongByReference()
        val rxPkt = com.sun.jna.ptr.LongByReference()
        val rxB = com.sun.jna.ptr.LongByReference()
        /**
         * The native side writes the four counters through the by-reference out-parameters, which
         * are then read back into the data class.
         */
        l.IncycoreGetStats(txPkt, txB, rxPkt, rxB)
        return TrafficStats(txPkt.value, txB.value, rxPkt.value, rxB.value)
    }

    // ──────────────────────────────────────────────────────────────────────
    // SSTP
    // ──────────────────────────────────────────────────────────────────────

    fun startSSTP(tunFd: Int, config: String): String? {
        val cStr = requireLib().IncycoreSSTPStart(tunFd, config)
        return extractAndFree(cStr)
    }

    fun stopSSTP(): String? {
        val cStr = requireLib().IncycoreSSTPStop()
        return extractAndFree(cStr)
    }

    fun isSSTPRunning(): Boolean {
        // IllegalStateException from requireLib() is an Exception, so an unloaded library reports
        // false here instead of throwing.
        return try { requireLib().IncycoreSSTPIsRunning() == 1 } catch (_: Exception) { false }
    }

    /**
     * Returns (tx, rx) from native out-parameters, or (0, 0) when the library is not loaded or the
     * call throws an Exception.
     */
    fun sstpStats(): Pair<Long, Long> {
        val tx = com.sun.jna.ptr.LongByReference()
        val rx = com.sun.jna.ptr.LongByReference()
        return try {
            requireLib().IncycoreSSTPGetStats(tx, rx)
            Pair(tx.value, rx.value)
        } catch (_: Exception) { Pair(0L, 0L) }
    }

    fun sstpLastError(): String? {
        val cStr = requireLib().IncycoreSSTPLastError()
        return extractAndFree(cStr)
    }

    // ──────────────────────────────────────────────────────────────────────
    // OpenConnect
    // ──────────────────────────────────────────────────────────────────────

    fun startOpenConnect(tunFd: Int, config: String): String? {
        val cStr = requireLib().IncycoreOpenConnectStart(tunFd, config)
        return extractAndFree(cStr)
    }

    /**
     * Same as startOpenConnect but passes an extra token string straight to the native start call.
     */
    fun startOpenConnectWithToken(tunFd: Int, config: String, token: String): String? {
        val cStr = requireLib().IncycoreOpenConnectStartWithToken(tunFd, config, token)
        return extractAndFree(cStr)
    }

    fun stopOpenConnect(): String? {
        val cStr = requireLib().IncycoreOpenConnectStop()
        return extractAndFree(cStr)
    }

    fun isOpenConnectRunning(): Boolean {
        return try { requireLib().IncycoreOpenConnectIsRunning() == 1 } catch (_: Exception) { false }
    }

    fun openConnectStats(): Pair<Long, Long> {
        val tx = com.sun.jna.ptr.LongByReference()
        val rx = com.sun.jna.ptr.LongByReference()
        return try {
            requireLib().IncycoreOpenConnectGetStats(tx, rx)
            Pair(tx.value, rx.value)
        } catch (_: Exception) { Pair(0L, 0L) }
    }

    fun openConnectLastError(): String? {
        val cStr = requireLib().IncycoreOpenConnectLastError()
        return extractAndFree(cStr)
    }

    /**
     * Together with openConnectSubmitAuth and openConnectCancelAuth this forms a session-based
     * exchange; the session ID given to the later calls is supplied by the caller.
     */
    fun openConnectBeginAuth(config: String): String? {
        val cStr = requireLib().IncycoreOpenConnectBeginAuth(config)
        return extractAndFree(cStr)
    }

    fun openConnectSubmitAuth(sessionID: String, answers: String): String? {
        val cStr = requireLib().IncycoreOpenConnectSubmitAuth(sessionID, answers)
        return extractAndFree(cStr)
    }

    fun openConnectCancelAuth(sessionID: String) {
        // Every Exception is swallowed, so cancelling with the library unloaded does nothing.
        try { requireLib().IncycoreOpenConnectCancelAuth(sessionID) } catch (_: Exception) {}
    }

    // ──────────────────────────────────────────────────────────────────────
    // AmneziaWG
    // ──────────────────────────────────────────────────────────────────────

    fun startAmneziaWG(tunFd: Int, config: String): String? {
        val cStr = requireLib().IncycoreAmneziaWGStart(tunFd, config)
        return extractAndFree(cStr)
    }

    fun stopAmneziaWG(): String? {
        val cStr = requireLib().IncycoreAmneziaWGStop()
        return extractAndFree(cStr)
    }

    fun isAmneziaWGRunning(): Boolean {
        return try { requireLib().IncycoreAmneziaWGIsRunning() == 1 } catch (_: Exception) { false }
    }

    fun amneziaWGStats(): Pair<Long, Long> {
        val tx = com.sun.jna.ptr.LongByReference()
        val rx = com.sun.jna.ptr.LongByReference()
        val port = com.sun.jna.ptr.LongByReference()
        return try {
            // The native call also fills a third out-value, port, which this wrapper reads into no
            // result; only tx and rx are returned.
            requireLib().IncycoreAmneziaWGGetStats(tx, rx, port)
            Pair(tx.value, rx.value)
        } catch (_: Exception) { Pair(0L, 0L) }
    }

    // ──────────────────────────────────────────────────────────────────────
    // Ping
    // ──────────────────────────────────────────────────────────────────────

    fun pingConfigs(configsJSON: String, timeout: Int, testURL: String): String? {
        // timeout and testURL are passed to the native ping unchanged; the result is the native
        // JSON-or-text string, or null.
        val cStr = requireLib().IncycorePingConfigs(configsJSON, timeout, testURL)
        return extractAndFree(cStr)
    }

    // ──────────────────────────────────────────────────────────────────────
    // Info
    // ──────────────────────────────────────────────────────────────────────

    fun getVersion(): String {
        // Returns "unknown" both when the library is not loaded and when the native version
        // pointer is null.
        return extractAndFree(lib?.IncycoreVersion()) ?: "unknown"
    }

    fun getXrayVersion(): String {
        return extractAndFree(lib?.IncycoreXrayVersion()) ?: "unknown"
    }

    fun isRunning(): Boolean = xrayIsRunning()

    /**
     * Reports the init flag, so it is false when Native.load worked but IncycoreInitMemory threw.
     */
    fun isNativeLoaded(): Boolean = initialized

    // ──────────────────────────────────────────────────────────────────────
    // Geo-file refresh
    // ──────────────────────────────────────────────────────────────────────

    private const val GEO_REFRESH_INTERVAL_MS = 7L * 24 * 60 * 60 * 1000 // 7 days
    /**
     * Downloads smaller than 1,000,000 bytes are rejected and the installed file is kept.
     */
    private const val GEO_MIN_BYTES = 1_000_000L // sanity floor: reject truncated downloads
    /**
     * Guards against two refresh threads at once; set by compareAndSet before the thread starts
     * and cleared in its finally block.
     */
    private val geoRefreshRunning = AtomicBoolean(false)
    private val geoSources = listOf(
        "geoip.dat"    to "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat",
        "geosite.dat"  to "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat",
    )

    /**
     * Downloads fresh copies of the geo files into the geo_current directory on a
     * background daemon thread.
     *
     * Best-effort: any failure is logged. Rate-limited by a stamp file so it runs
     * at most once per [GEO_REFRESH_INTERVAL_MS].
     */
    fun refreshBundledGeoIfStale() {
        val currentDir = File(AppPaths.dataDir, "geo_current")
        val stamp = File(currentDir, ".refreshed")
        val now = System.currentTimeMillis()
        // The stamp's modification time gates the refresh: with the stamp written 3 days ago, 3
        // days is under the 604,800,000 ms interval and the call returns; with no stamp it always
        // goes on.
        if (stamp.exists() && now - stamp.lastModified() < GEO_REFRESH_INTERVAL_MS) return
        // One refresh at a time: a call while a download is still running returns here.
        if (!geoRefreshRunning.compareAndSet(false, true)) return

        Thread {
            try {
                currentDir.mkdirs()
                // Every file is downloaded to a .tmp name first; any non-200 reply, short file or
                // exception leaves the lambda before installing anything and before the stamp is
                // written, so the next call retries.
                val staged = geoSources.map { (name, url) ->
                    val tmp = File(currentDir, "$name.tmp")
                    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 30_000
                        readTimeout = 120_000
                        instanceFollowRedirects = true
                    }
                    if (conn.responseCode != 200) {
                        AppLogger.warn(TAG, "geo refresh: $name returned HTTP ${conn.responseCode}")
                        // return@Thread leaves the whole Thread lambda, not just the map step, so
                        // the finally block still clears the running flag.
                        conn.disconnect(); tmp.delete(); return@Thread
                    }
                    conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                    conn.disconnect()
                    if (tmp.length() < GEO_MIN_BYTES) {
                        AppLogger.warn(TAG, "geo refresh: $name too small (${tmp.length()} bytes), keeping current")
                        tmp.delete(); return@Thread
                    }
                    tmp to File(currentDir, name)
                }
                // All files downloaded; now move them into place.
                staged.forEach { (tmp, dst) ->
                    dst.delete()
                    if (!tmp.renameTo(dst)) {
                        AppLogger.warn(TAG, "geo refresh: could not install ${dst.name}")
                        return@Thread
                    }
                }
                // The stamp is written only after every rename succeeds; its text is the start
                // time, though only its modification time is read back.
                stamp.writeText(now.toString())
                AppLogger.debug(TAG, "geo refresh: geo files updated in ${currentDir.absolutePath}")
            } catch (e: Exception) {
                AppLogger.warn(TAG, "geo refresh failed: ${e.message}")
            } finally {
                geoRefreshRunning.set(false)
            }
        }.apply { isDaemon = true; name = "geo-refresh" }.start()
    }
}

package llc.itdev.incy.platform

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Windows implementation of [PlatformPaths].
 *
 * Uses `APPDATA` for config and `LOCALAPPDATA` for data/cache. Falls back to
 * `user.home\AppData\Roaming` / `\Local` when those variables are unset.
 */
object WindowsPaths : PlatformPaths {

    private val appdata: String =
        System.getenv("APPDATA") ?: "${System.getProperty("user.home")}\\AppData\\Roaming"
    private val localAppdata: String =
        System.getenv("LOCALAPPDATA") ?: "${System.getProperty("user.home")}\\AppData\\Local"

    override val configDir = File(appdata, "incy")

    override val preferencesFile: File
        get() = File(configDir, "preferences.json")

    override val routingDir: File
        get() = File(configDir, "routing")

    override val dataDir = File(localAppdata, "incy")

    override val geoDir: File
        get() = File(dataDir, "geo")

    override val geoTrimmedDir: File
        get() = File(dataDir, "geo_trimmed")

    override val databaseFile: File
        get() {
            // Parent directories are created first because a short path can only be produced for a
            // path that already exists.
            val path = File(dataDir, "incy.db").also { it.parentFile?.mkdirs() }
            // Use the 8.3 short path so the file can be opened by an ASCII-only path.
            return File(toShortPath(path.absolutePath))
        }

    override val cacheDir = File(localAppdata, "incy" + File.separator + "cache")

    override val logFile: File
        get() = File(cacheDir, "incy.log")

    override val xrayConfigFile: File
        get() = File(cacheDir, "xray_config.json")

    override val tun2socksConfigFile: File
        get() = File(cacheDir, "tun2socks.yml")

    override val binDir: File
        get() {
            // Resources directory of the packaged Compose Desktop app
            System.getProperty("compose.application.resources.dir")?.let { res ->
                val bin = File(res, "bin")
                if (bin.exists()) return bin
            }
            // Fallback: next to the JAR or up to two levels above it
            try {
                val uri = WindowsPaths::class.java.protectionDomain.codeSource?.location?.toURI()
                if (uri != null) {
                    val jarDir = File(uri).parentFile
                    // Checks the JAR directory, its parent and its grandparent, skipping levels
                    // that do not exist at the filesystem root.
                    for (dir in listOf(jarDir, jarDir.parentFile, jarDir.parentFile?.parentFile)) {
                        if (dir == null) continue
                        val bin = File(dir, "bin")
                        if (bin.exists()) return bin
                    }
                }
            } catch (_: Exception) {
            }
            // Fallback: parent dir of jpackage app path
            val appParent = System.getProperty("jpackage.app-path")?.let { File(it).parentFile }
            if (appParent != null) {
                val bin = File(appParent, "bin")
                if (bin.exists()) return bin
            }
            // bin in the working directory
            val cwdBin = File("bin")
            // A relative path, so the result depends on the process working directory.
            if (cwdBin.exists()) return cwdBin
            // dataDir/bin as the last resort
            return File(dataDir, "bin")
        }

    val geoBinDir: File get() = binDir

    override val geoAssetsPath: String
        get() {
            // A profile geo directory counts only if it holds geoip.dat or geosite.dat; otherwise
            // the trimmed set is tried, still within the profile branch.
            AppPaths.activeProfileGeoPath?.let { profileDir ->
                File(profileDir).takeIf { dir ->
                    dir.exists() && (File(dir, "geoip.dat").exists() || File(dir, "geosite.dat").exists())
                }?.let { return toShortPath(it.absolutePath) }
                if (geoTrimmedDir.exists() && File(geoTrimmedDir, "geoip.dat").exists()) {
                    return toShortPath(geoTrimmedDir.absolutePath)
                }
            }
            val bd = geoBinDir
            // Files shipped next to the binaries take precedence over the downloaded geo
            // directory.
            if (File(bd, "geosite.dat").exists() || File(bd, "geoip.dat").exists()) {
                return toShortPath(bd.absolutePath)
            }
            if (geoDir.exists() && File(geoDir, "geosite.dat").exists()) {
                return toShortPath(geoDir.absolutePath)
            }
            // When nothing is found, geoDir is still returned so callers get a stable location to
            // populate.
            return toShortPath(geoDir.absolutePath)
        }

    /** Converts a path to its 8.3 short form so native code using ANSI/legacy APIs
     *  can access paths with Cyrillic or other non-Latin characters.
     *  Returns the original path if no usable short form is produced. */
    private fun toShortPath(path: String): String {
        return try {
            // The path is quoted inside a for loop so cmd expands %~sI to the 8.3 form; a path
            // containing a double quote would break the quoting.
            // /u makes cmd write the echoed path as UTF-16LE rather than in the console's OEM
            // code page, so a long path with non-Latin characters reads back unchanged.
            val proc = ProcessBuilder("cmd", "/u", "/c", "for %I in (\"$path\") do @echo %~sI")
                .redirectErrorStream(true)
                .start()
            // Output is read fully before waiting, so the process cannot block on a full pipe; the
            // 3 second wait only bounds the exit.
            val short = proc.inputStream.bufferedReader(Charsets.UTF_16LE).readText().trim()
            proc.waitFor(3, TimeUnit.SECONDS)
            // Fall back to the original path on empty, unchanged or unexpanded output
            if (short.isBlank() || short == path || short.contains("%")) path else short
        } catch (_: Exception) { path }
    }

    /**
     * mkdirs is idempotent and ignores failures; existing directories are left untouched.
     */
    override fun ensureDirectories() {
        listOf(configDir, dataDir, cacheDir, routingDir, geoDir, geoTrimmedDir).forEach { it.mkdirs() }
    }
}

/*
 * Lays out the app's files under one base directory, taking binaries and fallback geo assets from
 * the per-OS path objects. configDir, dataDir and cacheDir are fixed at construction, while the
 * other paths are rebuilt from them on each read.
 */
package llc.itdev.incy.platform

import java.io.File

class DefaultPlatformPaths(private val baseDir: File) : PlatformPaths {
    override val configDir = baseDir
    override val dataDir = File(baseDir, "data")
    override val cacheDir = File(baseDir, "cache")
    override val routingDir get() = File(configDir, "routing")
    override val geoDir get() = File(dataDir, "geo")
    override val geoTrimmedDir get() = File(dataDir, "geo_trimmed")

    override val preferencesFile get() = File(configDir, "preferences.json")
    override val databaseFile get() = File(dataDir, "incy.db")
    override val logFile get() = File(cacheDir, "incy.log")
    override val xrayConfigFile get() = File(cacheDir, "xray_config.json")
    override val tun2socksConfigFile get() = File(cacheDir, "tun2socks.yml")

    override val binDir: File get() = when {
        PlatformInfo.isWindows -> WindowsPaths.binDir
        PlatformInfo.isMac -> MacPaths.binDir
        else -> LinuxPaths.binDir
    }

    @Volatile
    var activeProfileGeoPath: String? = null

    override val geoAssetsPath: String
        get() {
            // Lookup order is the profile folder with geoip.dat or geosite.dat, then geo_trimmed
            // with geoip.dat (tried only when a profile path is set), then geo with geosite.dat,
            // else the OS default.
            activeProfileGeoPath?.let { profilePath ->
                val profileDir = File(profilePath)
                if (profileDir.exists() && (File(profileDir, "geoip.dat").exists() || File(profileDir, "geosite.dat").exists())) {
                    return profileDir.absolutePath
                }
                val trimmedDir = geoTrimmedDir
                if (trimmedDir.exists() && File(trimmedDir, "geoip.dat").exists()) {
                    return trimmedDir.absolutePath
                }
            }
            val geo = geoDir
            if (geo.exists() && File(geo, "geosite.dat").exists()) return geo.absolutePath
            return when {
                PlatformInfo.isWindows -> WindowsPaths.geoAssetsPath
                PlatformInfo.isMac -> MacPaths.geoAssetsPath
                else -> LinuxPaths.geoAssetsPath
            }
        }

    override fun ensureDirectories() {
        // mkdirs creates any missing parents and leaves existing folders alone.
        listOf(configDir, dataDir, cacheDir, routingDir, geoDir, geoTrimmedDir).forEach { it.mkdirs() }
    }
}

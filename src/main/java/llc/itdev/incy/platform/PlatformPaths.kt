/*
 * Locations of the app's config, data, cache, binary and geo asset files; geoAssetsPath is a plain
 * String path rather than a File.
 */
package llc.itdev.incy.platform

import java.io.File

interface PlatformPaths {
    val configDir: File
    val dataDir: File
    val cacheDir: File
    val preferencesFile: File
    val databaseFile: File
    val routingDir: File
    val geoDir: File
    val geoTrimmedDir: File
    val logFile: File
    val xrayConfigFile: File
    val tun2socksConfigFile: File
    val binDir: File
    val geoAssetsPath: String
    fun ensureDirectories()
}

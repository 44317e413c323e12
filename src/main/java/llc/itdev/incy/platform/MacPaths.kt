package llc.itdev.incy.platform

import java.io.File

/** macOS locations: Application Support for settings and data, the bundle's resources for binaries. */
object MacPaths {
    val baseDir: File
        get() = File(System.getProperty("user.home"), "Library/Application Support/incy")

    val binDir: File
        get() = System.getProperty("compose.application.resources.dir")?.let { File(it, "bin") }
            ?: File(baseDir, "bin")

    val geoAssetsPath: String get() = binDir.absolutePath
}

package llc.itdev.incy.platform

import java.io.File

/** Linux locations: settings and data under the user's home, binaries in the app's resources. */
object LinuxPaths {
    val baseDir: File
        get() = File(System.getenv("XDG_CONFIG_HOME") ?: "${System.getProperty("user.home")}/.config", "incy")

    /** `<compose.application.resources.dir>/bin`, as a packaged app lays it out. */
    val binDir: File
        get() = System.getProperty("compose.application.resources.dir")?.let { File(it, "bin") }
            ?: File(baseDir, "bin")

    val geoAssetsPath: String get() = binDir.absolutePath
}

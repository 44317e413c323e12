package llc.itdev.incy.platform

private val defaultPaths = DefaultPlatformPaths(if (PlatformInfo.isMac) MacPaths.baseDir else LinuxPaths.baseDir)

/** The paths of the platform the app runs on; Windows has its own, the others share one layout. */
object AppPaths : PlatformPaths by (if (PlatformInfo.isWindows) WindowsPaths else defaultPaths) {
    /** Geo files of the active routing profile, set when a profile is activated. */
    var activeProfileGeoPath: String?
        get() = defaultPaths.activeProfileGeoPath
        set(value) { defaultPaths.activeProfileGeoPath = value }
}

package llc.itdev.incy.platform

/** An installed application: the name shown to the user and the executable it runs. */
data class InstalledApp(
    val name: String,
    val executablePath: String
)

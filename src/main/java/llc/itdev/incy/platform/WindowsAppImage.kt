package llc.itdev.incy.platform

import java.io.File

/**
 * True for the launcher of a packaged Windows app image: an .exe with its `app/<name>.cfg` and
 * the bundled Java runtime (`runtime/bin`) beside it, so it can start on its own.
 */
fun File.isWindowsAppImage(): Boolean {
    if (!isFile || !extension.equals("exe", ignoreCase = true)) return false
    val home = absoluteFile.parentFile ?: return false
    return File(home, "app/$nameWithoutExtension.cfg").isFile && File(home, "runtime/bin").isDirectory
}

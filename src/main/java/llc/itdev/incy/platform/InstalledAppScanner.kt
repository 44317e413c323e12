/*
 * Finds installed macOS application bundles by walking a fixed set of folders and turning each
 * `.app` directory into an InstalledApp with its executable path. getInstalledApps runs scanDir
 * over every folder, and scanDir calls resolveApp for each bundle. resolveApp may ask
 * bundleExecutable to read the bundle's Info.plist through the defaults tool. A set of lowercased
 * executable paths, shared across the whole scan, keeps duplicates out, and the result is sorted
 * by name.
 */
package llc.itdev.incy.platform

import java.io.File

/**
 * Scans macOS standard application directories (and one level of subdirectories) for `.app` bundles.
 *
 * The executable is looked up in `Contents/MacOS`; bundles without that directory are skipped.
 */
class InstalledAppScanner : AppListProvider {

    /**
     * This is a getter, so the home path is read again on each access; the list order decides
     * which copy of a duplicate app is kept.
     */
    private val appDirs: List<File> get() {
        val home = System.getProperty("user.home")
        return listOf(
            File("/Applications"),
            File("/Applications/Utilities"),
            File("/System/Applications"),
            File("/System/Applications/Utilities"),
            File("$home/Applications"),
        )
    }

    override fun getInstalledApps(): List<InstalledApp> {
        val apps = mutableListOf<InstalledApp>()
        val seen = mutableSetOf<String>()

        for (dir in appDirs) {
            if (!dir.exists() || !dir.isDirectory) continue
            scanDir(dir, 0, apps, seen)
        }

        return apps.sortedWith(AppNameComparator())
    }

    private fun scanDir(dir: File, depth: Int, apps: MutableList<InstalledApp>, seen: MutableSet<String>) {
        val files = dir.listFiles() ?: return
        for (file in files) {
            if (file.isDirectory && file.name.endsWith(".app")) {
                val app = resolveApp(file)
                // The first bundle seen for a path wins. For example, /Applications/Utilities is
                // first reached as a depth-1 subfolder of /Applications, so its own later scan
                // adds nothing.
                if (app != null && seen.add(app.executablePath.lowercase())) {
                    apps.add(app)
                }
            } else if (file.isDirectory && depth <= 0 && !file.name.endsWith(".app")) {
                scanDir(file, depth + 1, apps, seen)
            }
        }
    }

    private fun resolveApp(appBundle: File): InstalledApp? {
        val contentsMacOs = File(appBundle, "Contents/MacOS")
        // Bundles without Contents/MacOS return null and are skipped by scanDir; the same happens
        // further down when no candidate executable is found.
        if (!contentsMacOs.isDirectory) return null

        val bundleName = appBundle.name.removeSuffix(".app")
        val execName = bundleExecutable(appBundle)

        // Prefer explicit executable from Info.plist, then the bundle name, then any executable file
        val executable = when {
            execName != null && File(contentsMacOs, execName).exists() -> File(contentsMacOs, execName)
            File(contentsMacOs, bundleName).exists() -> File(contentsMacOs, bundleName)
            else -> contentsMacOs.listFiles()?.firstOrNull { it.isFile && it.canExecute() } ?: return null
        }

        return InstalledApp(name = bundleName, executablePath = executable.absolutePath)
    }

    private fun bundleExecutable(appBundle: File): String? {
        val infoPlist = File(appBundle, "Contents/Info.plist")
        if (!infoPlist.exists()) return null

        return try {
            // defaults read takes the plist path without its extension, hence the removeSuffix.
            val process = ProcessBuilder(
                "defaults", "read", infoPlist.absolutePath.removeSuffix(".plist"), "CFBundleExecutable",
            ).redirectErrorStream(false).start()

            // Standard output is read to the end before waitFor, and blank output becomes null so
            // that resolveApp tries the bundle name next.
            val output = process.inputStream.bufferedReader().readText().trim()
            process.waitFor()
            output.ifBlank { null }
        } catch (_: Exception) {
            null
        }
    }
}

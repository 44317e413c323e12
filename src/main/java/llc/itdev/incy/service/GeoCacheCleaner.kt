/*
 * Best-effort cleanup: any exception during recursive deletion is swallowed, so callers get no
 * failure signal.
 */
package llc.itdev.incy.service

import java.io.File
import llc.itdev.incy.platform.AppPaths

/** Removes the generated `geo_trimmed` cache directory. */
class GeoCacheCleaner {
    fun clearGeoCache() {
        try {
            File(AppPaths.dataDir, "geo_trimmed").deleteRecursively()
        } catch (_: Exception) {
        }
    }
}

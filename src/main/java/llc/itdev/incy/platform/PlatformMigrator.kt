package llc.itdev.incy.platform

import kotlinx.coroutines.sync.Mutex

/** The first start's set-up of the platform's directories, run once under [updateMutex]. */
object PlatformMigrator {
    val updateMutex = Mutex()

    fun migrateIfNeeded(needed: Boolean) {
        if (needed) AppPaths.ensureDirectories()
    }
}

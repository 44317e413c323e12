package llc.itdev.incy

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.platform.PlatformMigrator
import llc.itdev.incy.platform.SecretStoreProvider

internal suspend fun runMigration(preferences: PreferencesManager) {
    // Holding the shared mutex keeps the check and the migration together, so a concurrent update
    // cannot interleave.
    PlatformMigrator.updateMutex.withLock {
        val needsMigration = preferences.observeMigrationNeeded().first()
        PlatformMigrator.migrateIfNeeded(needsMigration)
        // Legacy plain secret files move into the platform's store before any secret is read.
        SecretStoreProvider.migrateToKeyring()
    }
}

/*
 * Marks the stored preferences as migrated through one suspending write.
 */
package llc.itdev.incy

import llc.itdev.incy.data.local.PreferencesManager

internal suspend fun writePreferences(preferences: PreferencesManager) {
    preferences.setMigrated(true)
}

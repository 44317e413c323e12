/*
 * Source of the installed applications list, returned as InstalledApp entries.
 */
package llc.itdev.incy.platform

interface AppListProvider {
    fun getInstalledApps(): List<InstalledApp>
}

/*
 * Orders installed apps by name, ignoring letter case, for sorted listings.
 */
package llc.itdev.incy.platform

class AppNameComparator : Comparator<InstalledApp> {
    override fun compare(a: InstalledApp, b: InstalledApp): Int =
        a.name.lowercase().compareTo(b.name.lowercase())
}

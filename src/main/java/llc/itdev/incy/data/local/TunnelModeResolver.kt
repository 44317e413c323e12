package llc.itdev.incy.data.local

import llc.itdev.incy.platform.ElevationChecker

/**
 * Always returns either "SYSTEM_PROXY" or "TUN".
 */
fun resolveTunnelModeFromContainer(): String {
    // SteamOS, Flatpak and Snap environments default to the system proxy instead of TUN.
    return if (ElevationChecker.isSteamOS() || ElevationChecker.isFlatpak() || ElevationChecker.isSnap()) {
        "SYSTEM_PROXY"
    } else {
        "TUN"
    }
}

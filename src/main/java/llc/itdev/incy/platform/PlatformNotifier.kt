package llc.itdev.incy.platform

/**
 * Notifier that routes to the OS-specific implementation:
 *
 *  - **Windows**: [DesktopNotifier]
 *  - **other platforms**: [FallbackNotifier]
 */
object PlatformNotifier : Notifier by (if (PlatformInfo.isWindows()) DesktopNotifier else FallbackNotifier)

package llc.itdev.incy.platform

import llc.itdev.incy.domain.model.VLESSConfig

/**
 * The system proxy of the platform the app runs on: Windows (registry), macOS (networksetup),
 * else Linux desktops (gsettings, KDE, XFCE). It always points at the local mixed inbound.
 */
object PlatformHooks {

    private val proxy: ProxyController
        get() = when {
            PlatformInfo.isWindows -> WindowsSystemProxy
            PlatformInfo.isMac -> SystemProxyManager()
            else -> LinuxSystemProxy
        }

    /**
     * Points the system proxy at 127.0.0.1:10808. Hosts in [settings] (separated by ',' or ';')
     * and the address of [server] bypass it, besides the platform's local defaults.
     */
    fun enable(server: VLESSConfig? = null, settings: String = "") {
        val bypass = listOfNotNull(settings.takeIf { it.isNotBlank() }, server?.address).joinToString(",")
        proxy.enable(CoreController.SOCKS_PORT, bypass)
    }

    fun disable() = proxy.disable()
}

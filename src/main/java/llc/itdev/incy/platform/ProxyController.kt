/*
 * Turns the system proxy on and off; enable defaults to the core's SOCKS port and an empty extra
 * bypass string.
 */
package llc.itdev.incy.platform

interface ProxyController {
    fun enable(mixedPort: Int = CoreController.SOCKS_PORT, customBypass: String = "")
    fun disable()
}

package llc.itdev.incy.platform

/**
 * Engages and releases routing toward a server endpoint, with both calls returning Result;
 * isEngaged reports whether routing is active.
 */
interface VpnEngine {
    fun engage(serverIp: String?, serverPort: Int, allowLan: Boolean, dnsServers: List<String> = emptyList(), tunSubnets: List<String> = emptyList()): Result<Unit>
    fun release(): Result<Unit>
    fun isEngaged(): Boolean
}

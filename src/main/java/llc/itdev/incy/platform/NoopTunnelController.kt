package llc.itdev.incy.platform

/**
 * Placeholder tunnel controller. It immediately reports success without
 * doing anything.
 */
internal object NoopTunnelController : VpnEngine {
    /**
     * Every argument is ignored and success is returned.
     */
    override fun engage(serverIp: String?, serverPort: Int, allowLan: Boolean, dnsServers: List<String>, tunSubnets: List<String>): Result<Unit> = Result.success(Unit)
    override fun release(): Result<Unit> = Result.success(Unit)
    /**
     * Stays false even after engage reports success, so callers checking state see nothing
     * engaged.
     */
    override fun isEngaged(): Boolean = false
}

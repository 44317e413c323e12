package llc.itdev.incy.platform

/**
 * The kill switch of the connect and disconnect paths: the firewall engine on Windows, the no-op
 * engine elsewhere. [extraWhitelist] and [protectedHosts] reach the engine as its DNS servers and
 * TUN subnets.
 */
object KillSwitch {
    internal var engine: VpnEngine = if (PlatformInfo.isWindows) WindowsKillSwitch() else NoopTunnelController

    fun engage(
        serverIp: String?,
        serverPort: Int,
        allowLan: Boolean,
        extraWhitelist: List<String> = emptyList(),
        protectedHosts: List<String> = emptyList(),
    ): Result<Unit> = engine.engage(serverIp, serverPort, allowLan, extraWhitelist, protectedHosts)

    fun isEngaged(): Boolean = engine.isEngaged()

    fun release(): Result<Unit> = engine.release()
}

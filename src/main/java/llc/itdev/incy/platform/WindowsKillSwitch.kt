package llc.itdev.incy.platform

import java.io.File
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.ElevationRequiredException

/**
 * Windows outbound kill-switch.
 *
 * Blocks every outbound connection that is not inside the VPN tunnel or
 * towards the VPN server, so a tunnel that never came up cannot leak traffic.
 *
 * The switch is built from explicit outbound ALLOW rules plus a block-all
 * default policy:
 *
 *  1.  Allow remote 127.0.0.0/8   — loopback.
 *  2.  Allow remote LAN ranges     — (only when "allow LAN" is on).
 *  3.  Allow remote 198.18.0.0/15  — the TUN subnet.
 *  4.  Allow local tunSubnets      — traffic sourced from the TUN addresses.
 *  5.  Allow `program=<own executable>` — all traffic of this process.
 *  6.  Allow remote <server_ip> UDP+TCP <server_port> — the proxy egress.
 *  7.  Allow remote dns_servers on UDP port 53.
 *  8.  Block ALL other outbound — global firewall policy
 *      `blockoutbound` via `netsh advfirewall set allprofiles`.
 *
 * ## Administrator rights
 *
 * Writing firewall rules requires an **elevated** (administrator) process.
 * Without it [engage] changes nothing and fails with [ElevationRequiredException].
 * Every command is executed through [commandRunner], which can be replaced
 * by a test stub.
 */
class WindowsKillSwitch(
    private val onWindows: Boolean = PlatformInfo.isWindows,
    private val commandRunner: (List<String>) -> CommandResult = { cmd -> runFirewallCommand(cmd) },
    private val isElevated: () -> Boolean = { ElevationChecker.isElevated() },
) : VpnEngine {

    companion object {
        private const val TAG = "WinKillSw"

        /** Rule-name prefix — every rule we create is ours, and only ours. */
        private const val RULE_PREFIX = "IncyKillSwitch_"

        // ── Fixed rule names ──
        private const val RULE_BLOCK_ALL = RULE_PREFIX + "Block_All"
        private const val RULE_ALLOW_LOOPBACK = RULE_PREFIX + "Allow_Loopback"
        private const val RULE_ALLOW_LAN = RULE_PREFIX + "Allow_LAN"
        private const val RULE_ALLOW_VPN = RULE_PREFIX + "Allow_VPN"
        private const val RULE_ALLOW_DNS = RULE_PREFIX + "Allow_DNS"
        private const val RULE_ALLOW_TUN = RULE_PREFIX + "Allow_TUN"
        private const val RULE_ALLOW_TUN_OUT = RULE_PREFIX + "Allow_TunOut"
        private const val RULE_ALLOW_APP = RULE_PREFIX + "Allow_App"

        /** RFC 1918 private ranges + link-local as comma-separated remote CIDRs. */
        private const val LAN_RANGES =
            "10.0.0.0/8,172.16.0.0/12,192.168.0.0/16,169.254.0.0/16"

        /** TUN address range. */
        private const val TUN_RANGE = "198.18.0.0/15"
    }

    @Synchronized
    override fun engage(
        serverIp: String?,
        serverPort: Int,
        allowLan: Boolean,
        dnsServers: List<String>,
        tunSubnets: List<String>,
    ): Result<Unit> {
        // Off Windows this is a no-op that reports success, so callers need no platform check of
        // their own.
        if (!onWindows) return Result.success(Unit)
        if (!isElevated()) return Result.failure(ElevationRequiredException())

        return try {
            // Remove our previous rules — kill-switch refresh must never stack
            // duplicate overlapping rules across calls.
            removeAllRules()

            // ── 1. Build the allow-list as netsh "add rule allow" calls ──
            //
            // Explicit ALLOW rules for exactly what must flow, then block
            // everything else by flipping the global outbound policy.

            // Loopback — always.
            addAllowRule(RULE_ALLOW_LOOPBACK, remoteIp = "127.0.0.0/8")

            // LAN — only when the user asked for it.
            if (allowLan) {
                // LAN_RANGES is one comma-joined remoteip value, so all four ranges share a single
                // rule name and are removed together.
                addAllowRule(RULE_ALLOW_LAN, remoteIp = LAN_RANGES)
            }

            // TUN range — traffic addressed to the TUN subnet.
            addAllowRule(RULE_ALLOW_TUN, remoteIp = TUN_RANGE)

            // TUN egress — allows all outbound traffic sourced from the TUN
            // address ranges; falls back to the default TUN range when no
            // subnet was given.
            val tunLocalRanges = tunSubnets.filter { it.isNotBlank() }
                .ifEmpty { listOf(TUN_RANGE) }
            // Several subnets are joined into one localip value; a blank-only or empty list still
            // yields one rule, on TUN_RANGE.
            addAllowRule(RULE_ALLOW_TUN_OUT, localIp = tunLocalRanges.joinToString(","))

            // Allow all traffic of our own process (`program=<path>`).
            val ownExecutable = currentExecutablePath()
            // A null path skips only this rule; engage still succeeds, so this process's traffic
            // then passes only through the other allow rules.
            if (ownExecutable != null) {
                addAllowRule(RULE_ALLOW_APP, program = ownExecutable)
            } else {
                AppLogger.instance.warn(TAG, "own executable path unknown — no per-app allow rule")
            }

            // VPN server egress — TCP + UDP on the configured port.
            if (!serverIp.isNullOrBlank()) {
                // The "/32" suffix assumes serverIp is a single IPv4 literal; a blank or null
                // server skips both VPN rules, so only the other allow rules stay open.
                addAllowRule(
                    RULE_ALLOW_VPN + "_TCP",
                    remoteIp = "$serverIp/32",
                    remotePort = serverPort.toString(),
                    protocol = "TCP",
                )
                addAllowRule(
                    RULE_ALLOW_VPN + "_UDP",
                    remoteIp = "$serverIp/32",
                    remotePort = serverPort.toString(),
                    protocol = "UDP",
                )
            }

            // DNS — the given servers, UDP 53 only.
            if (dnsServers.isNotEmpty()) {
                // All DNS servers go into one rule as a comma list; an empty list adds no DNS hole
                // at all.
                addAllowRule(
                    RULE_ALLOW_DNS,
                    remoteIp = dnsServers.joinToString(","),
                    remotePort = "53",
                    protocol = "UDP",
                )
            }

            // ── 2. Flip global outbound policy from allow to BLOCK ──
            //
            // `set allprofiles firewallpolicy blockinbound,blockoutbound`
            // changes the implicit default for all traffic that no explicit
            // rule above covers.  Inbound stays blocked.
            setOutboundPolicy(blockOutbound = true)

            // Logged only after the block policy is set, so this line means every step above
            // returned exit code 0.
            AppLogger.instance.info(
                TAG,
                "Kill switch engaged (server=$serverIp:$serverPort, lan=$allowLan, " +
                    "dns=${dnsServers.size})",
            )
            Result.success(Unit)
        } catch (e: Exception) {
            AppLogger.instance.error(TAG, "engage failed: ${e.message}")
            // Safety net: roll back anything half-applied.
            try { setOutboundPolicy(blockOutbound = false) } catch (_: Exception) { }
            try { removeAllRules() } catch (_: Exception) { }
            // The original exception is returned, not any error raised during rollback.
            Result.failure(e)
        }
    }

    @Synchronized
    override fun release(): Result<Unit> {
        if (!onWindows) return Result.success(Unit)

        return try {
            // Same order as the rollback in engage: unblock first, then delete the allow rules.
            setOutboundPolicy(blockOutbound = false)
            removeAllRules()
            AppLogger.instance.info(TAG, "Kill switch released")
            Result.success(Unit)
        } catch (e: Exception) {
            AppLogger.instance.error(TAG, "release failed: ${e.message}")
            Result.failure(e)
        }
    }

    override fun isEngaged(): Boolean {
        if (!onWindows) return false
        return try {
            // No shown code creates RULE_BLOCK_ALL, so in practice the result comes from the
            // global policy; any runner failure reads as not engaged.
            ruleExists(RULE_BLOCK_ALL) || isOutboundBlocked()
        } catch (_: Exception) {
            false
        }
    }

    // ════════════════════════════════════════════════════════════
    //  netsh helpers
    // ════════════════════════════════════════════════════════════

    /**
     * Add an outbound allow rule. Combines optional
     * [remoteIp], [localIp], [remotePort], [protocol], and [program]
     * filters into a single netsh invocation.
     */
    private fun addAllowRule(
        name: String,
        remoteIp: String? = null,
        localIp: String? = null,
        remotePort: String? = null,
        protocol: String? = null,
        program: String? = null,
    ) {
        val cmd = mutableListOf(
            "advfirewall", "firewall", "add", "rule",
            "name=$name",
            "dir=out",
            "action=allow",
            "enable=yes",
        )
        // Only non-null filters are appended, so an omitted filter leaves netsh's default for that
        // field.
        remoteIp?.let { cmd += "remoteip=$it" }
        localIp?.let { cmd += "localip=$it" }
        remotePort?.let { cmd += "remoteport=$it" }
        protocol?.let { cmd += "protocol=$it" }
        program?.let { cmd += "program=$it" }
        val result = runNetsh(*cmd.toTypedArray())
        if (result.exitCode != 0) {
            // Output is cut to 300 characters to keep the exception message short.
            throw IllegalStateException("netsh add allow rule '$name' failed: ${result.output.take(300)}")
        }
    }

    /**
     * Absolute path of the running process's binary, used as the `program=`
     * filter for our per-app allow rule. Resolved through [ProcessHandle].
     *
     * Returns null when the path is unavailable, blank or not a file; the
     * caller logs a warning and skips the rule.
     */
    private fun currentExecutablePath(): String? = try {
        // The command is resolved through the JDK process API; an empty Optional, a blank path or
        // a non-file all end as null.
        val cmd = ProcessHandle.current().info().command().orElse(null)
        cmd?.takeIf { it.isNotBlank() && File(it).isFile }
    } catch (_: Exception) {
        null
    }

    /**
     * Set the global outbound policy.
     *
     *   `set allprofiles firewallpolicy blockinbound,blockoutbound`  → kill switch
     *   `set allprofiles firewallpolicy blockinbound,allowoutbound`  → released
     */
    private fun setOutboundPolicy(blockOutbound: Boolean) {
        val outbound = if (blockOutbound) "blockoutbound" else "allowoutbound"
        // Inbound is always written as blockinbound, so both engage and release also force inbound
        // blocking on every profile.
        val result = runNetsh(
            "advfirewall", "set", "allprofiles", "firewallpolicy",
            "blockinbound,$outbound",
        )
        if (result.exitCode != 0) {
            throw IllegalStateException("netsh set firewallpolicy $outbound failed: ${result.output.take(300)}")
        }
    }

    /**
     * Check whether the global policy is currently blocking outbound.
     */
    private fun isOutboundBlocked(): Boolean {
        val result = runNetsh("advfirewall", "show", "allprofiles", "firewallpolicy")
        // A failing show command reads as not blocked rather than throwing.
        return result.exitCode == 0 && result.output.contains("blockoutbound", ignoreCase = true)
    }

    /**
     * Remove every rule of the fixed kill-switch set.  Called
     * before applying a new set (refresh) and on release, so the
     * switch never leaves orphaned allow-holes.
     *
     * Verifies removal and throws an [IllegalStateException] if any rule
     * remains.
     */
    private fun removeAllRules() {
        // This list must name every rule engage can add, including the _TCP and _UDP suffixed VPN
        // rules, or refresh and release leave holes behind.
        val all = listOf(
            RULE_BLOCK_ALL, RULE_ALLOW_LOOPBACK, RULE_ALLOW_LAN, RULE_ALLOW_TUN,
            RULE_ALLOW_TUN_OUT, RULE_ALLOW_APP,
            "${RULE_ALLOW_VPN}_TCP", "${RULE_ALLOW_VPN}_UDP", RULE_ALLOW_DNS,
        )
        for (rule in all) {
            // The delete exit code is ignored because deleting an absent rule fails; ruleExists
            // below is the real check.
            runNetsh("advfirewall", "firewall", "delete", "rule", "name=$rule")
            if (ruleExists(rule)) {
                throw IllegalStateException(
                    "Could not remove firewall rule $rule " +
                        "(administrator rights may be required)",
                )
            }
        }
    }

    /**
     * Check whether a rule exists with the given name: the command must
     * succeed and the rule name must appear in its output.
     */
    private fun ruleExists(name: String): Boolean {
        // Matching is a case-insensitive substring search of the netsh output for the rule name.
        val result = runNetsh("advfirewall", "firewall", "show", "rule", "name=$name")
        // exitCode < 0 ⇒ runner infrastructure failure.
        // Propagate so a firewall audit doesn't read "no rule" from a runner
        // that never produced output.
        if (result.exitCode < 0) {
            // A negative exit code marks a runner failure, so this throws instead of reporting the
            // rule as absent.
            throw IllegalStateException(result.output)
        }
        return result.exitCode == 0 && result.output.contains(name, ignoreCase = true)
    }

    /**
     * Execute a netsh command through [commandRunner].
     */
    private fun runNetsh(vararg args: String): CommandResult =
        commandRunner(listOf("netsh") + args)
}

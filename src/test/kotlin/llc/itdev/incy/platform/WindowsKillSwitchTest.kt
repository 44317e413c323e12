/*
 * Drives WindowsKillSwitch through FakeNetsh, a command runner that records outbound rules by name
 * and the outbound policy string instead of running netsh, so each test can read back the firewall
 * state after every call. An engaged kill switch must leave allow rules plus a block-outbound
 * policy, and a release must undo both. The tests also check that a refused rule rolls everything
 * back, that a rule which cannot be deleted makes release fail, and that a runner which cannot
 * start reads as not engaged.
 */
package llc.itdev.incy.platform

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** netsh as the kill switch sees it: named outbound rules and the global firewall policy. */
private class FakeNetsh(private val failAdd: String? = null, private val stuck: String? = null) : (List<String>) -> CommandResult {
    /**
     * Maps each rule name to its arguments after the fifth one, which assumes the shape
     * 'advfirewall firewall add rule name=X' followed by the rule fields.
     */
    val rules = linkedMapOf<String, List<String>>()
    /**
     * Starts as the usual Windows default; 'set allprofiles' overwrites it with its last argument,
     * e.g. 'blockinbound,blockoutbound' while engaged.
     */
    var policy = "blockinbound,allowoutbound"
    /**
     * When set, every call fails with exit code -1 and start-failure text, before any dispatch.
     */
    var broken = false

    /**
     * Dispatches on the first three arguments after 'netsh'; any other command throws, so an
     * unexpected call fails the test instead of passing silently.
     */
    override fun invoke(command: List<String>): CommandResult {
        assertEquals("netsh", command.first())
        val args = command.drop(1)
        // Null for policy commands, which carry no name= argument; the add branch's !! is only
        // reached for rule commands.
        val name = args.firstOrNull { it.startsWith("name=") }?.removePrefix("name=")
        if (broken) return CommandResult(-1, "netsh failed to start")
        return when (args.take(3)) {
            // The add succeeds except for the one rule named by failAdd, which gets the elevation
            // error text that the kill switch must pass on.
            listOf("advfirewall", "firewall", "add") ->
                if (name == failAdd) CommandResult(1, "The requested operation requires elevation.")
                else CommandResult(0, "Ok.").also { rules[name!!] = args.drop(5) }
            // The delete succeeds only if the rule exists and is not the stuck one, so deleting
            // the same name twice fails the second time.
            listOf("advfirewall", "firewall", "delete") ->
                if (name != stuck && rules.remove(name) != null) CommandResult(0, "Deleted 1 rule(s).")
                else CommandResult(1, "No rules match the specified criteria.")
            listOf("advfirewall", "firewall", "show") ->
                if (name in rules) CommandResult(0, "Rule Name: $name") else CommandResult(1, "No rules match the specified criteria.")
            listOf("advfirewall", "set", "allprofiles") -> CommandResult(0, "Ok.").also { policy = args.last() }
            // The current policy string appears in the output text, where a caller reading the
            // firewall state finds it.
            listOf("advfirewall", "show", "allprofiles") -> CommandResult(0, "Firewall Policy  $policy")
            else -> error("unexpected netsh call: $args")
        }
    }
}

class WindowsKillSwitchTest {
    @Test
    fun `engage allows the server and the LAN then blocks all other outbound, release restores`() {
        val netsh = FakeNetsh()
        // onWindows and isElevated are both forced true, and every netsh call goes to the
        // recorder.
        val killSwitch = WindowsKillSwitch(onWindows = true, commandRunner = netsh, isElevated = { true })

        assertTrue(killSwitch.engage("192.0.2.7", 443, allowLan = true).isSuccess)
        assertEquals("blockinbound,blockoutbound", netsh.policy)
        // One allow rule per transport, pinned to the single server host (/32) and port 443.
        for (protocol in listOf("TCP", "UDP")) {
            assertEquals(
                listOf("dir=out", "action=allow", "enable=yes", "remoteip=192.0.2.7/32", "remoteport=443", "protocol=$protocol"),
                netsh.rules["IncyKillSwitch_Allow_VPN_$protocol"],
            )
        }
        // allowLan=true adds the three private ranges and link-local as one comma-joined remoteip
        // value.
        assertTrue("remoteip=10.0.0.0/8,172.16.0.0/12,192.168.0.0/16,169.254.0.0/16" in netsh.rules.getValue("IncyKillSwitch_Allow_LAN"))
        // The loopback rule is also created with allowLan=false, as the second test relies on.
        assertTrue("remoteip=127.0.0.0/8" in netsh.rules.getValue("IncyKillSwitch_Allow_Loopback"))
        assertTrue(killSwitch.isEngaged())

        assertTrue(killSwitch.release().isSuccess)
        assertEquals("blockinbound,allowoutbound", netsh.policy)
        // Release must delete every rule it added, not only restore the policy.
        assertEquals(emptyMap(), netsh.rules)
        assertFalse(killSwitch.isEngaged())
    }

    @Test
    fun `a failing command rolls back and is reported`() {
        // An allow rule refused half way: the policy goes back to allow and no rule is left.
        val refused = FakeNetsh(failAdd = "IncyKillSwitch_Allow_VPN_UDP")
        val result = WindowsKillSwitch(onWindows = true, commandRunner = refused, isElevated = { true }).engage("192.0.2.7", 443, allowLan = false)
        // The error names the refused rule and carries the runner's output text.
        assertTrue(result.exceptionOrNull()!!.message!!.contains("'IncyKillSwitch_Allow_VPN_UDP' failed: The requested operation requires elevation."))
        assertEquals("blockinbound,allowoutbound", refused.policy)
        assertEquals(emptyMap(), refused.rules)

        // A rule that will not go away fails the release instead of leaving a silent hole.
        val stuck = FakeNetsh(stuck = "IncyKillSwitch_Allow_Loopback")
        val killSwitch = WindowsKillSwitch(onWindows = true, commandRunner = stuck, isElevated = { true })
        // A null server with port 0 still engages, but without any server rules.
        assertTrue(killSwitch.engage(null, 0, allowLan = false).isSuccess)
        assertFalse("IncyKillSwitch_Allow_VPN_TCP" in stuck.rules, "no server, no server rule")
        assertTrue(killSwitch.release().exceptionOrNull()!!.message!!.startsWith("Could not remove firewall rule IncyKillSwitch_Allow_Loopback"))

        // A runner that cannot start netsh reads as not engaged.
        stuck.broken = true
        // With the runner failing on every call, isEngaged reports false instead of throwing.
        assertFalse(killSwitch.isEngaged())
    }
}

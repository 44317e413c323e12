/*
 * Tests SystemProxyManager's macOS path with a process launcher that answers like networksetup.
 * Each networksetup call, whether run directly or as one line of a bash script, updates a map of
 * proxy settings keyed by service and kind. Get calls are answered with "Enabled: Yes" or "No".
 * enable should set the web, secure web and SOCKS proxies on every enabled service. Since the
 * read-back finds them on, it should run no other command such as osascript.
 */
package llc.itdev.incy.platform

import java.io.InputStream
import java.io.OutputStream
import kotlin.test.Test
import kotlin.test.assertEquals

/** A command that has ended with [code] and [output]. */
private class Ended(private val code: Int, output: String) : Process() {
    /**
     * The output is fixed at construction and read from this stream; stderr and stdin are empty.
     */
    private val stdout = output.byteInputStream()
    override fun getInputStream(): InputStream = stdout
    override fun getErrorStream(): InputStream = InputStream.nullInputStream()
    override fun getOutputStream(): OutputStream = OutputStream.nullOutputStream()
    /**
     * The process counts as already finished, so waitFor returns the exit code at once.
     */
    override fun waitFor() = code
    override fun exitValue() = code
    override fun destroy() {}
}

/**
 * networksetup as macOS answers it, for Wi-Fi, a disabled bridge and Ethernet; bash runs each
 * line of its script as one networksetup call. Any other command (osascript) is recorded.
 */
private class FakeNetworksetup : (List<String>) -> Process {
    /**
     * A leading asterisk marks a disabled service, as in networksetup's listing.
     */
    val services = listOf("Wi-Fi", "*Thunderbolt Bridge", "Ethernet")
    /** "service kind" (web, secureweb, socksfirewall) to "host:port" and "on"/"off". */
    val proxies = mutableMapOf<String, String>()
    val others = mutableListOf<String>()

    /**
     * For bash the script is command[2]; each non-blank line is split into words, honouring single
     * quotes, and run. The last line's exit code and all outputs joined form the result.
     */
    override fun invoke(command: List<String>): Process = when (command.first()) {
        "bash" -> command[2].lines().filter { it.isNotBlank() }
            .map { line -> networksetup(Regex("'([^']*)'|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()) }
            .let { results -> Ended(results.last().first, results.joinToString("") { it.second }) }
        "networksetup" -> networksetup(command).let { Ended(it.first, it.second) }
        else -> Ended(1, "").also { others += command.first() }
    }

    /**
     * args[0] is the command name, args[1] the option and args[2] the service.
     */
    private fun networksetup(args: List<String>): Pair<Int, String> {
        val option = args[1]
        if (option == "-listallnetworkservices") {
            return 0 to "An asterisk (*) denotes that a network service is disabled.\n${services.joinToString("\n")}\n"
        }
        val service = args[2]
        // An unknown name, such as a service not in the list, gets exit code 4 and networksetup's
        // error text.
        if (service !in services) return 4 to "$service is not a recognized network service.\n** Error: The parameters were not valid.\n"
        // The lazy group takes the kind between set/get and proxy: "-setsecurewebproxy" gives
        // "secureweb", "-setwebproxystate" gives "web".
        val kind = Regex("-(?:set|get)(\\w+?)proxy(state)?").matchEntire(option)!!.groupValues[1]
        when {
            // State options store args[3] ("on" or "off"), set options store "host:port", and get
            // options answer from the stored state.
            option.endsWith("state") -> proxies["$service $kind state"] = args[3]
            option.startsWith("-set") -> proxies["$service $kind"] = "${args[3]}:${args[4]}"
            else -> return 0 to "Enabled: ${if (proxies["$service $kind state"] == "on") "Yes" else "No"}\n"
        }
        return 0 to ""
    }
}

class SystemProxyManagerTest {
    @Test
    fun `enable points each enabled service at the mixed port without an admin prompt, disable turns them off`() {
        val networksetup = FakeNetworksetup()
        val proxy = SystemProxyManager(networksetup)

        proxy.enable(10808)
        for (service in listOf("Wi-Fi", "Ethernet")) {
            for (kind in listOf("web", "secureweb", "socksfirewall")) {
                assertEquals("127.0.0.1:10808", networksetup.proxies["$service $kind"])
                assertEquals("on", networksetup.proxies["$service $kind state"])
            }
        }
        // Two enabled services times three kinds, each with an address and a state entry, gives
        // 12; the disabled bridge gets none.
        assertEquals(2 * 6, networksetup.proxies.size)
        // The read-back found Wi-Fi on: no osascript password prompt.
        assertEquals(emptyList(), networksetup.others)

        proxy.disable()
        // After disable every stored state reads "off".
        assertEquals(setOf("off"), networksetup.proxies.filterKeys { it.endsWith("state") }.values.toSet())
        assertEquals(emptyList(), networksetup.others)
    }
}

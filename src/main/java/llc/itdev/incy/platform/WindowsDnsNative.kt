/*
 * Reads and changes an adapter's DNS servers on Windows. read opens the adapter's Tcpip or Tcpip6
 * interface key through advapi32 via JNA and parses its NameServer string. indexOf maps an adapter
 * GUID to its interface index. apply turns that index, a family and a server list into netsh
 * commands and runs them in order, so callers need a positive index from indexOf before calling
 * apply.
 */
package llc.itdev.incy.platform

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

internal class WindowsDnsNative : DnsBackend {

    private val api: RegistryApi by lazy { Native.load("advapi32", RegistryApi::class.java) }

    /**
     * Returns null when the interface key is missing and an empty list when NameServer is absent.
     * Any other registry error throws IllegalStateException.
     */
    override fun read(guid: String, family: String): List<String>? {
        require(family == "ipv4" || family == "ipv6")
        val path = "SYSTEM\\CurrentControlSet\\Services\\" +
                (if (family == "ipv4") "Tcpip" else "Tcpip6") + "\\Parameters\\Interfaces\\$guid"
        val key = PointerByReference()
        // HKEY_LOCAL_MACHINE opened with KEY_QUERY_VALUE; status 2 means the key does not exist
        val status = api.RegOpenKeyExW(Pointer.createConstant(-2147483646L), WString(path), 0, 1, key)
        if (status == 2) return null
        check(status == 0) { "Cannot read DNS configuration ($status)" }
        // Once the key is open, it is closed on every path, including the early return and failed
        // checks.
        try {
            val size = IntByReference()
            val type = IntByReference()
            // First query only fetches the size; type 1 is REG_SZ
            var read = api.RegQueryValueExW(key.value, WString("NameServer"), null, type, null, size)
            if (read == 2) return emptyList()
            // The 64 KiB cap bounds the buffer allocated next.
            check(read == 0 && type.value == 1 && size.value in 0..65536) {
                "Cannot read static DNS ($read)"
            }
            val data = ByteArray(size.value)
            // The value can change between the two calls, so the second size must still fit the
            // buffer.
            read = api.RegQueryValueExW(key.value, WString("NameServer"), null, type, data, size)
            check(read == 0 && type.value == 1 && size.value in 0..data.size) {
                "DNS configuration changed while reading ($read)"
            }
            // REG_SZ data is UTF-16LE and size counts bytes. Trailing NUL terminators are stripped
            // before parsing.
            val text = String(data, 0, size.value, Charsets.UTF_16LE).trimEnd('\u0000')
            return parseServers(text)
        } finally {
            api.RegCloseKey(key.value)
        }
    }

    override fun indexOf(guid: String): Int? {
        val adapter = WindowsAdapterEnum.list()?.firstOrNull { it.guid.equals(guid, true) } ?: return null
        // An index of zero or below is reported as null.
        return adapter.ifIndex.takeIf { it > 0 }
    }

    override fun apply(index: Int, family: String, servers: List<String>) {
        // Stops at the first failing command; commands already run stay applied.
        commands(index, family, servers).forEach { runCommand(it) }
    }

    companion object {
        private fun runCommand(command: List<String>) {
            val process = ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            try {
                // A timeout or a non-zero exit throws. The finally block kills the process only if
                // it is still running.
                check(process.waitFor(10, TimeUnit.SECONDS)) { "DNS command timed out" }
                check(process.exitValue() == 0) { "DNS command failed (${process.exitValue()})" }
            } finally {
                if (process.isAlive) process.destroyForcibly()
            }
        }

        fun flushCache() = runCommand(listOf("ipconfig", "/flushdns"))

        internal fun parseServers(raw: String): List<String> = raw.trim().split(Regex("[,;\\s]+")).filter { it.isNotBlank() }

        /**
         * For index 7, ipv4 and [a, b, c], this gives "set … source=static address=a", then "add …
         * address=b index=2" and "add … address=c index=3". An empty list gives a single
         * source=dhcp command.
         */
        internal fun commands(index: Int, family: String, servers: List<String>): List<List<String>> {
            require(index > 0 && family in listOf("ipv4", "ipv6"))
            val prefix = listOf("netsh", "interface", family)
            if (servers.isEmpty()) {
                return listOf(prefix + listOf("set", "dnsservers", "name=$index", "source=dhcp"))
            }
            return listOf(prefix + listOf(
                "set", "dnsservers", "name=$index", "source=static",
                "address=${servers.first()}", "validate=no"
            )) + servers.drop(1).mapIndexed { offset, server ->
                prefix + listOf(
                    "add",
                    "dnsservers",
                    "name=$index",
                    "address=$server",
                    "index=${offset + 2}",
                    "validate=no"
                )
            }
        }
    }

    /**
     * Each function returns a Win32 status code, where 0 means success.
     */
    private interface RegistryApi : StdCallLibrary {
        fun RegOpenKeyExW(key: Pointer, subKey: WString, options: Int, sam: Int, result: PointerByReference): Int
        fun RegQueryValueExW(
            key: Pointer,
            valueName: WString,
            reserved: Pointer?,
            type: IntByReference,
            data: ByteArray?,
            size: IntByReference
        ): Int

        fun RegCloseKey(key: Pointer): Int
    }
}

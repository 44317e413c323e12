package llc.itdev.incy.platform

import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals

class LinuxSystemProxyTest {
    /**
     * Returns gsettings output in its own quoting (strings in single quotes, lists in brackets);
     * stderr is merged in, so an error text shows up in the failing assertion.
     */
    private fun get(schema: String, key: String): String {
        val process = ProcessBuilder("gsettings", "get", schema, key).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText().trim()
        // All output is read before waiting; the stream ends when the process exits.
        process.waitFor(5, TimeUnit.SECONDS)
        return output
    }

    @Test
    fun `enable points GNOME at the mixed port with the bypass list, disable turns it off`() {
        LinuxSystemProxy.enable(10808, "corp.local; *.lan,localhost")
        assertEquals("'manual'", get("org.gnome.system.proxy", "mode"))
        for (schema in listOf("http", "https", "socks")) {
            assertEquals("'127.0.0.1'", get("org.gnome.system.proxy.$schema", "host"))
            assertEquals("10808", get("org.gnome.system.proxy.$schema", "port"))
        }
        // The bypass text is split on semicolons and commas and trimmed, and the user's
        // "localhost" appears only once.
        assertEquals(
            "['localhost', '127.0.0.0/8', '10.0.0.0/8', '172.16.0.0/12', '192.168.0.0/16', '::1', 'corp.local', '*.lan']",
            get("org.gnome.system.proxy", "ignore-hosts"),
        )

        LinuxSystemProxy.disable()
        assertEquals("'none'", get("org.gnome.system.proxy", "mode"))
    }
}

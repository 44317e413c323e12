/*
 * Tests DnsCapture with an in-memory DnsBackend that keeps interface indexes and per-adapter,
 * per-family server lists in maps. capture saves the given adapters' DNS as a version 2 JSON
 * snapshot in the sidecar file, sets each IPv4 list to the tunnel server and empties IPv6. restore
 * replays the snapshot and deletes the sidecar once every entry is back. A failed change during
 * capture rolls all adapters back. A restore that cannot reach an adapter logs a warning and keeps
 * only that entry in the sidecar.
 */
package llc.itdev.incy.platform

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

/**
 * The two adapter ids are GUID-shaped; the backend maps WIFI to index 12 and LAN to 7.
 */
private const val WIFI = "{0D3F4E5A-1B2C-4D5E-8F90-A1B2C3D4E5F6}"
private const val LAN = "{7A8B9C0D-1E2F-4A5B-9C6D-7E8F90A1B2C3}"

/** Adapter DNS as netsh would leave it; [failOn] refuses every change on that interface index. */
private class FakeAdapters(var failOn: Int? = null) : DnsBackend {
    /**
     * Mutable so a test can drop an adapter and make it unavailable during restore.
     */
    val indexes = mutableMapOf(WIFI to 12, LAN to 7)
    /**
     * LAN has no ipv6 entry, so read returns null for it and the snapshot holds only the three
     * pairs present.
     */
    val servers = mutableMapOf(
        (WIFI to "ipv4") to listOf("192.168.1.1", "1.0.0.1"),
        (WIFI to "ipv6") to listOf("fe80::1%12"),
        (LAN to "ipv4") to emptyList(),
    )

    override fun read(guid: String, family: String) = servers[guid to family]
    override fun indexOf(guid: String) = indexes[guid]
    /**
     * Maps the index back to its GUID and replaces that family's list; the failOn index throws
     * before anything is stored.
     */
    override fun apply(index: Int, family: String, servers: List<String>) {
        check(index != failOn) { "netsh exited 1" }
        this.servers[indexes.entries.single { it.value == index }.key to family] = servers
    }
}

class DnsCaptureTest {
    private val sidecar = File(createTempDirectory("dns").toFile(), "win_dns_capture.json")

    @Test
    fun `capture saves the adapters' DNS and points them at the tunnel, restore puts it back`() {
        val adapters = FakeAdapters()
        // toMap copies the map so later changes to the adapters do not alter the expected values.
        val original = adapters.servers.toMap()
        val capture = DnsCapture(sidecar = sidecar, native = adapters)

        capture.capture(physicalGuids = listOf(WIFI, LAN), dnsServers = "198.18.0.2")
        assertEquals(listOf("198.18.0.2"), adapters.servers[WIFI to "ipv4"])
        // IPv6 is emptied rather than pointed at the tunnel address.
        assertEquals(emptyList(), adapters.servers[WIFI to "ipv6"])
        assertEquals(listOf("198.18.0.2"), adapters.servers[LAN to "ipv4"])
        val snapshot = Json.decodeFromString(DnsSnapshot.serializer(), sidecar.readText())
        assertEquals(2, snapshot.version)
        // One AdapterDnsState per existing (guid, family) pair, each with its original servers.
        assertEquals(original.map { (key, list) -> AdapterDnsState(key.first, key.second, list) }.toSet(), snapshot.adapters.toSet())

        assertTrue(capture.restore())
        // Every list is back as before, including the scoped fe80::1%12 entry.
        assertEquals(original, adapters.servers)
        assertFalse(sidecar.exists())
    }

    @Test
    fun `a failed change rolls every adapter back, a restore that cannot finish keeps its entry`() {
        // Index 7 is LAN, so every change to LAN fails.
        val adapters = FakeAdapters(failOn = 7)
        val original = adapters.servers.toMap()
        val warnings = mutableListOf<String>()
        val capture = DnsCapture(sidecar = sidecar, native = adapters, log = { warnings += it })
        // The backend's error message passes through capture unchanged.
        assertEquals("netsh exited 1", assertFailsWith<IllegalStateException> {
            capture.capture(physicalGuids = listOf(WIFI, LAN), dnsServers = "198.18.0.2")
        }.message)
        // The rollback leaves every list as it was before capture.
        assertEquals(original, adapters.servers)

        adapters.failOn = null
        capture.capture(physicalGuids = listOf(WIFI, LAN), dnsServers = "198.18.0.2")
        // Without its index LAN cannot be found during restore.
        adapters.indexes.remove(LAN)
        // restore still returns true because Wi-Fi was restored; the LAN entry is reported and
        // kept.
        assertTrue(capture.restore(), "the Wi-Fi adapter is restored")
        assertEquals(original[WIFI to "ipv4"], adapters.servers[WIFI to "ipv4"])
        assertEquals("DNS restore pending for $LAN/ipv4: adapter is unavailable", warnings.last())
        // The sidecar now lists only LAN, so a later restore can retry it.
        assertEquals(listOf(LAN), Json.decodeFromString(DnsSnapshot.serializer(), sidecar.readText()).adapters.map { it.guid })

        // "eth0" is not a GUID and is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { capture.capture(physicalGuids = listOf("eth0"), dnsServers = "198.18.0.2") }
        // Comma-separated indexes stand for an older backup format, which restore refuses with
        // IllegalStateException.
        sidecar.writeText("12, 7")
        assertTrue(assertFailsWith<IllegalStateException> { capture.restore() }.message!!.startsWith("Legacy DNS backup"))
    }
}

/*
 * Replaces the DNS servers of physical adapters and keeps a JSON sidecar file of their original
 * servers so they can be put back. capture reads each adapter's IPv4 and IPv6 servers through the
 * DnsBackend and saves them before changing anything, then applies the new servers. restore
 * replays the sidecar and keeps only the entries that failed. Entries already in the sidecar are
 * reused, so a repeated capture does not overwrite the originals with the servers it set itself.
 */
package llc.itdev.incy.platform

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

internal class DnsCapture(
    sidecar: File,
    native: DnsBackend,
    log: (String) -> Unit = {},
) {
    private val file = sidecar
    private val backend = native
    private val warn = log
    private val json = Json { encodeDefaults = true }

    @Synchronized
    fun capture(physicalGuids: List<String>, dnsServers: String) {
        val states = load().toMutableList()
        val changed = physicalGuids.distinct().flatMap { guid ->
            requireGuid(guid)
            listOf("ipv4", "ipv6").mapNotNull { family ->
                val previous = states.firstOrNull { it.guid.equals(guid, true) && it.family == family }
                // A family the backend returns null for is skipped and is left unchanged.
                val state = previous ?: backend.read(guid, family)?.let { AdapterDnsState(guid, family, it) } ?: return@mapNotNull null
                validate(state)
                if (previous == null) states.add(state)
                state
            }
        }
        // With nothing to change, the sidecar and the adapters are left untouched.
        if (changed.isEmpty()) return
        // Originals are saved before any adapter changes, so a crash mid-apply still leaves them
        // on disk.
        save(states)
        try {
            changed.forEach { state ->
                val index = backend.indexOf(state.guid) ?: error("DNS adapter is unavailable: ${state.guid}")
                // IPv4 gets only dnsServers. IPv6 servers are cleared.
                backend.apply(index, state.family, if (state.family == "ipv4") listOf(dnsServers) else emptyList())
            }
        } catch (error: Exception) {
            // On failure every saved entry is restored, including ones from earlier captures, and
            // then the error is rethrown.
            restore()
            throw error
        }
    }

    @Synchronized
    fun restore(): Boolean {
        val states = load()
        if (states.isEmpty()) return false
        // Example: three entries where one adapter is missing leave one entry in the sidecar, and
        // restore returns true because two were applied.
        val remaining = states.filter { state ->
            try {
                val index = backend.indexOf(state.guid) ?: error("adapter is unavailable")
                backend.apply(index, state.family, state.servers)
                false
            } catch (error: Exception) {
                warn("DNS restore pending for ${state.guid}/${state.family}: ${error.message}")
                true
            }
        }
        save(remaining)
        return remaining.size < states.size
    }

    private fun load(): List<AdapterDnsState> {
        if (!file.exists()) return emptyList()
        val raw = file.readText()
        // A file holding only comma-separated numbers is an older backup without addresses and is
        // refused.
        if (raw.trim().matches(Regex("[0-9]+(?:\\s*,\\s*[0-9]+)*"))) {
            error("Legacy DNS backup contains no original addresses. Restore adapter DNS manually and remove ${file.name}.")
        }
        val snapshot = json.decodeFromString(DnsSnapshot.serializer(), raw)
        if (snapshot.version != 2) error("Unsupported DNS backup version")
        snapshot.adapters.forEach(::validate)
        return snapshot.adapters
    }

    private fun save(states: List<AdapterDnsState>) {
        // An empty list deletes the file, so a full restore leaves no sidecar.
        if (states.isEmpty()) { Files.deleteIfExists(file.toPath()); return }
        file.parentFile.mkdirs()
        // The snapshot goes to a synced temp file in the same directory and is then atomically
        // moved over the target. Readers see either the old snapshot or the new one, and the
        // finally removes the temp file if the move did not happen.
        val temporary = Files.createTempFile(file.parentFile.toPath(), "dns-snapshot-", ".tmp")
        try {
            FileOutputStream(temporary.toFile()).use { output ->
                output.write(json.encodeToString(DnsSnapshot.serializer(), DnsSnapshot(adapters = states)).toByteArray())
                output.fd.sync()
            }
            Files.move(temporary, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    private fun requireGuid(guid: String) = require(Regex("\\{[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}}").matches(guid)) {
        "Invalid DNS adapter GUID"
    }

    private fun validate(state: AdapterDnsState) {
        requireGuid(state.guid)
        require(state.family == "ipv4" || state.family == "ipv6")
        // Addresses may hold only hex digits, colons, dots and percent signs.
        require(state.servers.all { it.isNotBlank() && Regex("[0-9a-fA-F:.%]+").matches(it) }) { "Invalid DNS server address in backup" }
    }
}

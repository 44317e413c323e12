package llc.itdev.incy.platform

import kotlinx.serialization.Serializable

/** The DNS backup file of [DnsCapture]: a format version and the saved adapter settings. */
@Serializable
data class DnsSnapshot(
    val version: Int = 2,
    val adapters: List<AdapterDnsState>
)

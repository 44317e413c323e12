/*
 * Serializable snapshot of the DNS servers set on one adapter, for one address family.
 */
package llc.itdev.incy.platform

import kotlinx.serialization.Serializable

@Serializable
data class AdapterDnsState(
    val guid: String,
    val family: String,
    val servers: List<String>
)

/*
 * Native access to per-adapter DNS servers by GUID and index.
 */
package llc.itdev.incy.platform

internal interface DnsBackend {
    fun read(guid: String, family: String): List<String>?

    fun indexOf(guid: String): Int?

    fun apply(index: Int, family: String, servers: List<String>)
}

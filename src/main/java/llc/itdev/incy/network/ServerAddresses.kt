package llc.itdev.incy.network

import llc.itdev.incy.latency.EndpointUrls

/** Server addresses as the xray config takes them. */
object ServerAddresses {
    /** The address as a bare host, e.g. "[2001:db8::1]" becomes "2001:db8::1". */
    fun normalize(address: String): String = EndpointUrls.normalizeHost(address)
}

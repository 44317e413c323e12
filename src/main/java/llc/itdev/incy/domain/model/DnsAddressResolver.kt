package llc.itdev.incy.domain.model

/** The xray DNS server address of a profile's remote or domestic resolver. */
object DnsAddressResolver {
    /**
     * A blank address gives "" (no server); a full URL is taken as it is; otherwise the type makes
     * it one: "DoH" 1.1.1.1 gives https://1.1.1.1/dns-query, "TCP" gives tcp://1.1.1.1, and "DoU"
     * or any other type gives the plain address.
     */
    fun resolve(profile: RoutingProfile, domestic: Boolean): String {
        val type = if (domestic) profile.domesticDnsType else profile.remoteDnsType
        val address = (if (domestic) profile.domesticDns else profile.remoteDns).trim()
        if (address.isEmpty() || address.contains("://")) return address
        return when (type.uppercase()) {
            "DOH" -> "https://$address/dns-query"
            "TCP" -> "tcp://$address"
            else -> address
        }
    }
}

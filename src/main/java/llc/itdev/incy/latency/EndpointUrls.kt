package llc.itdev.incy.latency

/** Normal forms of the URLs and hosts that the program connects to. */
object EndpointUrls {
    /** Trimmed, with https:// added when the URL names no scheme. */
    fun normalize(url: String): String {
        val trimmed = url.trim()
        return if (trimmed.contains("://")) trimmed else "https://$trimmed"
    }

    /** A bare host: trimmed, lowercased, without IPv6 brackets or a trailing dot. */
    fun normalizeHost(host: String): String =
        host.trim().removePrefix("[").removeSuffix("]").removeSuffix(".").lowercase()
}

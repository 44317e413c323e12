package llc.itdev.incy.latency

import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Swaps the host of subscription URLs: for fallback hosts, and for hosts the provider resolved to
 * another domain.
 */
object HostReplacer {
    /** Original host -> replacement host, as learnt by [remember]. */
    private val replacements = ConcurrentHashMap<String, String>()

    /**
     * The URL with its host swapped for [host]; a port in [host] ("mirror.example:8443",
     * "[2001:db8::1]:8443") replaces the URL's port too. Null when the URL or host does not parse.
     */
    fun replace(url: String, host: String): String? {
        val parsed = EndpointUrls.normalize(url).toHttpUrlOrNull() ?: return null
        val target = host.trim().substringAfter("://").substringBefore('/')
        if (target.isEmpty()) return null
        val (name, port) = when {
            target.startsWith("[") -> target.substringBefore(']').removePrefix("[") to
                target.substringAfter("]:", "").toIntOrNull()
            target.count { it == ':' } == 1 -> target.substringBefore(':') to
                (target.substringAfter(':').toIntOrNull() ?: return null)
            else -> target to null
        }
        return try {
            parsed.newBuilder().host(name).apply { port?.let { port(it) } }.build().toString()
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** Learns that the host of [originalUrl] is served under the host of [replacedUrl]. */
    fun remember(originalUrl: String, replacedUrl: String) {
        val from = originalUrl.toHttpUrlOrNull()?.host ?: return
        val to = replacedUrl.toHttpUrlOrNull()?.host ?: return
        if (from != to) replacements[from] = to
    }

    /** The text with every learnt host written as its replacement (whole host names only). */
    fun replaceHosts(s: String): String =
        replacements.entries.fold(s) { text, (from, to) ->
            text.replace(Regex("(?<![\\w.-])${Regex.escape(from)}(?![\\w-]|\\.\\w)", RegexOption.IGNORE_CASE), to)
        }
}

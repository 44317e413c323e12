package llc.itdev.incy.latency

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object HostReplacer {
    /** [url] with its host swapped for [host]; null when either does not parse. */
    fun replace(url: String, host: String): String? = try {
        url.toHttpUrlOrNull()?.newBuilder()?.host(host.trim())?.build()?.toString()
    } catch (_: IllegalArgumentException) {
        null
    }
}

package llc.itdev.incy.data.subscription

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The provider API's answers about a subscription's domain. */
class DomainLookup(private val service: SubscriptionResolver = SubscriptionResolver()) {

    /**
     * The host that [host] is served under now: the provider's replacement, else [host] itself.
     * [hash] identifies the device. A failed or invalid answer throws.
     */
    suspend fun resolve(host: String, hash: String): String = withContext(Dispatchers.IO) {
        extractHost(DomainResolver("https://$host/", service, hash).resolve()) ?: host
    }

    companion object {
        /** The lowercased host of an http(s) [url], or null. */
        fun extractHost(url: String): String? = url.trim().toHttpUrlOrNull()?.host
    }
}

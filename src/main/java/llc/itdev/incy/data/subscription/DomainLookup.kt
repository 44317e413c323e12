package llc.itdev.incy.data.subscription

import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import llc.itdev.incy.domain.model.SubscriptionConfig
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/** The provider API's answers about a subscription's domain. */
class DomainLookup(private val service: SubscriptionResolver = SubscriptionResolver()) {

    /**
     * The host that [host] is served under now: the provider's replacement, else [host] itself.
     * [hash] identifies the device. A failed or invalid answer throws.
     */
    suspend fun resolve(host: String, hash: String): String = withContext(Dispatchers.IO) {
        extractHost(DomainResolver("https://$host/", service, hash).resolve()) ?: host
    }

    /** Provider configs by host, as [lookup] last fetched them. */
    private val configs = ConcurrentHashMap<String, SubscriptionConfig>()

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The provider's config for [domain] (a host, see [normalize]); [hash] identifies the device.
     * Only the SHA-256 of the lowercased domain is sent, as for [resolve]. A config found is kept
     * for [lookup] by host; a missing or invalid one is a failure.
     */
    suspend fun lookup(domain: String, hash: String): Result<SubscriptionConfig> = withContext(Dispatchers.IO) {
        runCatching {
            val host = domain.lowercase()
            val sourceHash = MessageDigest.getInstance("SHA-256")
                .digest(host.toByteArray())
                .joinToString("") { "%02x".format(it) }
            val endpoint = "${service.baseUrl}/api/subscription/config"
                .toHttpUrlOrNull()!!.newBuilder()
                .addQueryParameter("h", sourceHash)
                .addQueryParameter("hwid", hash)
                .build()
            val req = Request.Builder()
                .url(endpoint)
                .header("Cache-Control", "no-cache, no-store")
                .build()
            service.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("Provider config HTTP ${resp.code}")
                val body = Json.parseToJsonElement(resp.body?.string() ?: "{}").jsonObject
                // As in DomainResolver, an answer for another hash is never applied.
                if (body["success"]?.jsonPrimitive?.booleanOrNull != true ||
                    body["sourceHash"]?.jsonPrimitive?.contentOrNull != sourceHash
                ) {
                    throw IOException("Invalid provider config response")
                }
                val element = body["config"] ?: throw IOException("No provider config")
                json.decodeFromJsonElement(SubscriptionConfig.serializer(), element)
                    .also { configs[host] = it }
            }
        }
    }

    /** The config [lookup] last fetched for [host], or null. */
    fun lookup(host: String): SubscriptionConfig? = configs[host.lowercase()]

    /** Forgets the config of [host], e.g. when its subscription is deleted. */
    fun evict(host: String) {
        configs.remove(host.lowercase())
    }

    companion object {
        /** The domain a subscription URL is known under at the provider: its host, or null. */
        fun normalize(url: String): String? = extractHost(url)

        /** The lowercased host of an http(s) [url], or null. */
        fun extractHost(url: String): String? = url.trim().toHttpUrlOrNull()?.host
    }
}

package llc.itdev.incy.data.subscription

import java.io.IOException
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import llc.itdev.incy.latency.HostReplacer
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * Resolves a subscription URL to a replacement host through the resolve endpoint.
 *
 * Source hash is SHA-256 of the lowercased source domain. The response must
 * carry `success` and a `sourceHash` matching the requested hash.
 *
 * HTTP 404 — no mapping exists for this hash. Not an error; use the
 * original URL.
 */
internal class DomainResolver(
    private val url: String,
    private val service: SubscriptionResolver,
    private val hwid: String?,
) {
    suspend fun resolve(): String {
        // A URL that does not parse as HTTP(S) is returned unchanged, with no lookup made.
        val parsed = url.toHttpUrlOrNull() ?: return url
        val sourceHost = parsed.host ?: return url

        // Only the hex digest of the host is sent, never the host itself; lowercasing makes hosts
        // that differ only in case hash alike.
        val sourceHash = MessageDigest.getInstance("SHA-256")
            .digest(sourceHost.lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }

        val endpoint = "${service.baseUrl}/api/subscription/resolve"
            .toHttpUrlOrNull()!!.newBuilder()
            .addQueryParameter("h", sourceHash)
            .apply { hwid?.let { addQueryParameter("hwid", it) } }
            .build()

        val req = Request.Builder()
            .url(endpoint)
            .header("Cache-Control", "no-cache, no-store")
            .build()

        // The response is closed by use on every path, including the early returns and throws
        // inside the block.
        service.client.newCall(req).execute().use { resp ->
            if (resp.code == 404) return url   // no mapping
            if (!resp.isSuccessful) throw IOException("Domain lookup HTTP ${resp.code}")

            val json = Json.parseToJsonElement(resp.body?.string() ?: "{}").jsonObject
            val ok = json["success"]?.jsonPrimitive?.booleanOrNull == true

            // An empty body parses as an empty object, so it fails here and throws rather than
            // being read as "no mapping".
            if (ok) {
                val respHash = json["sourceHash"]?.jsonPrimitive?.contentOrNull
                // A successful body whose hash is missing or differs is rejected, so an answer
                // meant for another host is never applied.
                if (respHash != sourceHash) {
                    throw IOException("Invalid domain lookup response")
                }
                // A success with no domain field keeps the original URL.
                val targetDomain = json["domain"]?.jsonPrimitive?.contentOrNull
                if (targetDomain != null) {
                    return HostReplacer.replace(url, targetDomain)
                        ?: throw IOException("Invalid replacement host")
                }
                return url
            }

            throw IOException("Invalid domain lookup response")
        }
    }
}

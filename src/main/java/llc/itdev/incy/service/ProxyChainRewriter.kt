/*
 * Turns outbound chaining written as proxySettings links into sockopt.dialerProxy fields, then
 * builds an outbound list that starts at one chosen outbound and follows its dialerProxy links.
 * buildOutbounds reads only dialerProxy, so chains still written as proxySettings must first pass
 * through rewriteProxySettings. Links that are malformed, conflicting or use an unsupported stream
 * raise exceptions instead of being skipped.
 */
package llc.itdev.incy.service

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rewrites `proxySettings`-linked outbound proxy chains into
 * `streamSettings.sockopt.dialerProxy` and collects proxy-chain outbounds.
 */
object ProxyChainRewriter {
    /**
     * Lowers `outbounds[].proxySettings.tag` to `streamSettings.sockopt.dialerProxy`.
     * Links without `transportLayer` are accepted only for tcp/raw streams with
     * none/tls security and no header type; other such links are rejected.
     */
    fun rewriteProxySettings(configText: String): String {
        // Malformed JSON makes this constructor throw. With no outbounds array, the input text is
        // returned unchanged rather than reserialized.
        val root = JSONObject(configText)
        val outbounds = root.optJSONArray("outbounds") ?: return configText
        val total = outbounds.length()
        for (i in 0 until total) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            if (!outbound.has("proxySettings")) continue
            // A JSON null proxySettings is removed and treated as if it were absent.
            if (outbound.isNull("proxySettings")) {
                outbound.remove("proxySettings")
                continue
            }

            // An untagged outbound is named by its index in error messages, e.g. "#2" for the
            // third entry.
            val outboundTag = outbound.optString("tag", "#$i")
            // A non-object proxySettings makes error() throw IllegalStateException, while the
            // other checks below throw IllegalArgumentException.
            val proxySettings = outbound.optJSONObject("proxySettings")
                ?: error("Invalid proxySettings in outbound '$outboundTag'")
            val tag = proxySettings.optString("tag").trim()
            if (tag.isEmpty()) {
                throw IllegalArgumentException("Empty proxySettings.tag in outbound '$outboundTag'")
            }

            // Empty objects stand in for a missing streamSettings or sockopt. They are attached to
            // the outbound only after every check passes, so a rejected outbound keeps its
            // original shape.
            val streamSettings = outbound.optJSONObject("streamSettings")
                ?: JSONObject()
            val sockopt = streamSettings.optJSONObject("sockopt")
                ?: JSONObject()
            val existingDialerProxy = sockopt.optString("dialerProxy")
            // An existing dialerProxy that already equals the tag is accepted; only a different
            // value is a conflict.
            if (existingDialerProxy.isNotEmpty() && existingDialerProxy != tag) {
                throw IllegalArgumentException(
                    "Conflicting proxySettings.tag and dialerProxy in outbound '$outboundTag'",
                )
            }

            if (!proxySettings.optBoolean("transportLayer", false)) {
                val network = streamSettings.optString("network").lowercase(Locale.ROOT)
                val security = streamSettings.optString("security").lowercase(Locale.ROOT)
                val rawSettings = streamSettings.optJSONObject("rawSettings")
                    ?: streamSettings.optJSONObject("tcpSettings")
                val header = rawSettings?.optJSONObject("header")
                val headerType = header?.optString("type") ?: ""
                // For example, network "ws", security "reality" or header type "http" fails this
                // test. An absent streamSettings passes, because every field then defaults to
                // empty.
                val legacyStream = (
                    network.isEmpty() || "tcp" == network || "raw" == network
                    ) &&
                    (security.isEmpty() || "none" == security || "tls" == security) &&
                    (headerType.isEmpty() || "none" == headerType)
                if (!legacyStream) {
                    throw IllegalArgumentException(
                        "Legacy application-level proxy chain in outbound '$outboundTag' " +
                            "requires an updated provider config",
                    )
                }
            }

            // The outbound is changed in place inside root, so the serialization below includes
            // every rewritten entry.
            sockopt.put("dialerProxy", tag)
            streamSettings.put("sockopt", sockopt)
            outbound.put("streamSettings", streamSettings)
            outbound.remove("proxySettings")
        }

        return root.toString()
    }

    /**
     * Builds the outbound array from [selectedOutbound] followed by its
     * `dialerProxy` chain, adding the `direct` and `dns-out` outbounds when missing.
     */
    fun buildOutbounds(
        configObject: JSONObject,
        selectedOutbound: JSONObject,
    ): JSONArray {
        // getJSONArray and getJSONObject throw when outbounds is missing or an entry is not an
        // object.
        val allOutbounds = configObject.getJSONArray("outbounds")
        val outbounds = (0 until allOutbounds.length()).map { allOutbounds.getJSONObject(it) }
        // If tags repeat, associateBy keeps the last outbound with that tag. All untagged
        // outbounds share the empty-string key.
        val byTag = outbounds.associateBy { it.optString("tag") }

        val result = JSONArray()
        val added = mutableSetOf<String>()

        fun collectProxyChain(start: JSONObject) {
            var current: JSONObject = start
            while (true) {
                val tag = current.optString("tag")
                // The added set also guards against cycles. A chain such as A→B→A revisits a tag,
                // add returns false, and require throws IllegalArgumentException.
                require(added.add(tag)) { "Cyclic outbound proxy chain" }
                result.put(current)
                val dialerProxy = current
                    .optJSONObject("streamSettings")
                    ?.optJSONObject("sockopt")
                    ?.optString("dialerProxy")
                    .orEmpty()
                // The chain ends at the first outbound without a dialerProxy.
                if (dialerProxy.isEmpty()) return
                // The next hop is looked up among all config outbounds. A dialerProxy naming an
                // unknown tag throws IllegalArgumentException.
                current = requireNotNull(byTag[dialerProxy]) { "Missing outbound in proxy chain" }
            }
        }

        collectProxyChain(selectedOutbound)

        // The defaults are appended only when the chain itself lacks those tags. Config outbounds
        // outside the chain that are tagged direct or dns-out are not checked.
        if (added.none { it == "direct" }) result.put(JSONObject(DIRECT_OUTBOUND))
        if (added.none { it == "dns-out" }) result.put(JSONObject(DNS_OUTBOUND))
        return result
    }

    /**
     * Each call parses a new JSONObject from these strings, so separate results never share a
     * default outbound object.
     */
    private const val DIRECT_OUTBOUND =
        """{"tag":"direct","protocol":"freedom","settings":{"ipsBlocked":[]}}"""
    private const val DNS_OUTBOUND = """{"tag":"dns-out","protocol":"dns"}"""
}

package llc.itdev.incy.service

import org.json.JSONArray
import org.json.JSONObject

/** Final touches on a built xray config, so every tag it refers to exists. */
object ConfigPatcher {

    /**
     * Points routing rules at outbounds that exist: a rule for a missing "block" or "direct" tag
     * takes the config's blackhole or freedom outbound instead, and any other rule naming an
     * outbound or balancer the config lacks is dropped, so xray never routes to a missing handler.
     */
    fun patch(root: JSONObject) {
        val outbounds = root.optJSONArray("outbounds") ?: JSONArray()
        val outboundTags = mutableSetOf<String>()
        val tagByProtocol = mutableMapOf<String, String>()
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            val tag = ob.optString("tag").takeIf { it.isNotEmpty() } ?: continue
            outboundTags.add(tag)
            tagByProtocol.putIfAbsent(ob.optString("protocol"), tag)
        }
        // The stats API is an outbound handler of its own tag.
        root.optJSONObject("api")?.optString("tag")?.takeIf { it.isNotEmpty() }?.let { outboundTags.add(it) }
        val routing = root.optJSONObject("routing") ?: return
        val balancerTags = mutableSetOf<String>()
        routing.optJSONArray("balancers")?.let { balancers ->
            for (i in 0 until balancers.length()) balancers.optJSONObject(i)?.optString("tag")?.let { balancerTags.add(it) }
        }
        val rules = routing.optJSONArray("rules") ?: return
        val kept = JSONArray()
        for (i in 0 until rules.length()) {
            val rule = rules.optJSONObject(i)
            if (rule == null) {
                kept.put(rules.get(i))
                continue
            }
            if (rule.has("balancerTag") && rule.optString("balancerTag") !in balancerTags) continue
            if (rule.has("outboundTag")) {
                val tag = rule.optString("outboundTag")
                if (tag !in outboundTags) {
                    val substitute = when (tag) {
                        "block" -> tagByProtocol["blackhole"]
                        "direct" -> tagByProtocol["freedom"]
                        else -> null
                    } ?: continue
                    rule.put("outboundTag", substitute)
                }
            }
            kept.put(rule)
        }
        routing.put("rules", kept)
    }

    /**
     * [base] when no inbound, outbound, balancer or DNS server of the config carries that tag,
     * else the first free "base-2", "base-3", …
     */
    fun uniqueTag(root: JSONObject, base: String): String {
        val used = mutableSetOf<String>()
        fun collect(array: JSONArray?) {
            if (array == null) return
            for (i in 0 until array.length()) array.optJSONObject(i)?.optString("tag")?.takeIf { it.isNotEmpty() }?.let { used.add(it) }
        }
        collect(root.optJSONArray("inbounds"))
        collect(root.optJSONArray("outbounds"))
        collect(root.optJSONObject("routing")?.optJSONArray("balancers"))
        collect(root.optJSONObject("dns")?.optJSONArray("servers"))
        root.optJSONObject("dns")?.optString("tag")?.takeIf { it.isNotEmpty() }?.let { used.add(it) }
        if (base !in used) return base
        var n = 2
        while ("$base-$n" in used) n++
        return "$base-$n"
    }
}

package llc.itdev.incy.service

import org.json.JSONArray
import org.json.JSONObject

/** The fake-DNS and TUN parts of a provider's full xray config. */
object TunConfigHelper {

    /** True when the config declares a fake DNS pool (a non-empty "fakedns" array or object). */
    fun hasFakeDns(root: JSONObject): Boolean = when (val fakeDns = root.opt("fakedns")) {
        is JSONArray -> fakeDns.length() > 0
        is JSONObject -> fakeDns.length() > 0
        else -> false
    }

    /**
     * Replaces the config's own tun inbounds with [tunInbound], put first so it precedes the
     * mixed inbound on [port]; with null the config's tun inbounds are only removed, as the core
     * then runs without a TUN device.
     */
    fun injectTunIntoConfig(root: JSONObject, tunInbound: JSONObject?, port: Int) {
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        val result = JSONArray()
        if (tunInbound != null) result.put(tunInbound)
        for (i in 0 until inbounds.length()) {
            val ib = inbounds.optJSONObject(i)
            if (ib == null) {
                result.put(inbounds.get(i))
                continue
            }
            if (ib.optString("protocol") == "tun") continue
            result.put(ib)
        }
        root.put("inbounds", result)
    }
}

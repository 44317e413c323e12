package llc.itdev.incy.service

import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONArray
import org.json.JSONObject

object ConfigBuilder {

    /**
     * Builds the WireGuard settings JSON object from a VLESS config: secret key, addresses,
     * a single peer, reserved bytes and MTU.
     */
    private fun buildWireGuardJson(config: VLESSConfig): JSONObject {
        val root = JSONObject()
        // A missing value is written as an empty string, so "secretKey" is always present.
        root.put("secretKey", config.g() ?: "")

        val address = config.R()
        if (!address.isNullOrEmpty()) {
            val addrArray = JSONArray()
            address.split(",").forEach { addrArray.put(toHostCidr(it.trim())) }
            root.put("address", addrArray)
        }

        val peers = JSONArray()
        val peer = JSONObject()
        config.q()?.let { peer.put("publicKey", it) }

        val allowedIps = config.V()
        val allowedArr = JSONArray()
        // A missing or empty list falls back to routing all IPv4 and IPv6 traffic.
        if (!allowedIps.isNullOrEmpty()) {
            allowedIps.split(",").forEach { allowedArr.put(it.trim()) }
        } else {
            allowedArr.put("0.0.0.0/0")
            allowedArr.put("::/0")
        }
        peer.put("allowedIPs", allowedArr)

        peer.put("endpoint", "${config.c()}:${config.d()}")

        config.U()?.takeIf { it.isNotEmpty() }?.let { peer.put("preSharedKey", it) }

        // Zero or negative values leave "keepAlive" out.
        config.W()?.toInt()?.takeIf { it > 0 }?.let { peer.put("keepAlive", it) }

        // The output always holds exactly one peer.
        peers.put(peer)
        root.put("peers", peers)

        // For example, "1, 2, x" becomes [1, 2, 0].
        config.S()?.takeIf { it.isNotEmpty() }?.let { reservedStr ->
            val arr = JSONArray()
            // Entries that are not integers are written as 0
            reservedStr.split(",").forEach { arr.put(it.trim().toIntOrNull() ?: 0) }
            root.put("reserved", arr)
        }

        config.T()?.let { root.put("mtu", it.toInt()) }

        return root
    }

}

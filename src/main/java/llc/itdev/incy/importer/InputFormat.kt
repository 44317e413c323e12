package llc.itdev.incy.importer

import llc.itdev.incy.data.subscription.ConfigParser

/**
 * What the Add-content field holds. VLESS_CONFIG is the general single-server link (the app keeps
 * every protocol in VLESSConfig); vmess, trojan and ss links have their own badge. A JSON array is
 * UNKNOWN here: the import reads it on that branch.
 */
enum class InputFormat(val label: String) {
    UNKNOWN("Unknown"),
    SUBSCRIPTION("Subscription"),
    VLESS_CONFIG("Config"),
    VMESS_CONFIG("VMess"),
    TROJAN_CONFIG("Trojan"),
    SHADOWSOCKS_CONFIG("Shadowsocks"),
    MULTIPLE_CONFIGS("Multiple configs"),
    ROUTING_PROFILE("Routing profile");

    companion object {
        private val ROUTING_MARKERS = listOf("://routing/add/", "://routing/onadd/", "://autorouting/add/", "://autorouting/onadd/")
        private val CONFIG_SCHEMES = listOf(
            "hy2://", "hysteria2://", "socks://", "socks5://", "wireguard://", "wg://", "amneziawg://", "awg://",
        )

        fun detect(text: String): InputFormat {
            if (ConfigParser.isSingleConfig(text)) return VLESS_CONFIG
            // Entries are split as the import splits them: by lines and by ';'.
            val entries = text.split('\n', ';').map { it.trim() }.filter { it.isNotEmpty() }
            if (entries.isEmpty()) return UNKNOWN
            if (entries.size > 1) {
                return if (entries.any { detectOne(it) != UNKNOWN }) MULTIPLE_CONFIGS else UNKNOWN
            }
            return detectOne(entries[0])
        }

        private fun detectOne(entry: String): InputFormat {
            val lower = entry.lowercase()
            return when {
                ROUTING_MARKERS.any { lower.contains(it) } -> ROUTING_PROFILE
                // An encrypted link mostly carries a subscription; the import decrypts it first and
                // detects again.
                lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("incy://crypt1/") -> SUBSCRIPTION
                lower.startsWith("vless://") -> VLESS_CONFIG
                lower.startsWith("vmess://") -> VMESS_CONFIG
                lower.startsWith("trojan://") -> TROJAN_CONFIG
                lower.startsWith("ss://") -> SHADOWSOCKS_CONFIG
                CONFIG_SCHEMES.any { lower.startsWith(it) } -> VLESS_CONFIG
                else -> UNKNOWN
            }
        }
    }
}

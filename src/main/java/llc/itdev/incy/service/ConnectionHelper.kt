package llc.itdev.incy.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONObject

/**
 * The tunnels the native core runs itself, without xray: SSTP, OpenConnect and AmneziaWG. The core
 * creates the TUN device (fd -1) and gets the server's settings as JSON, AmneziaWG its .conf text;
 * every start answers null or an error text.
 */
object ConnectionHelper {

    @Volatile
    private var active: ProxyProtocol? = null

    /**
     * OpenConnect: opens the server's auth session; when the server offers several hosts,
     * [choose] gets the prompt label and the host URLs and returns the one to connect to, or null
     * to cancel. Without a choice to make this gives "" (the configured server).
     */
    suspend fun connectWithFetch(config: VLESSConfig, choose: suspend (String, List<String>) -> String?): String? {
        if (!loadCore()) return ""
        val reply = withContext(Dispatchers.IO) { IncyCore.openConnectBeginAuth(settings(config, "").toString()) } ?: return ""
        val auth = runCatching { JSONObject(reply) }.getOrNull() ?: return ""
        val hosts = auth.optJSONArray("hosts")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        if (hosts.isEmpty()) return ""
        val chosen = choose(auth.optString("label", config.displayName), hosts)
        if (chosen == null) IncyCore.openConnectCancelAuth(auth.optString("sessionId"))
        return chosen
    }

    /** Starts the tunnel; [serverUrl], when not blank, replaces the configured OpenConnect/SSTP server. */
    suspend fun connectToServer(config: VLESSConfig, serverUrl: String): String? = withContext(Dispatchers.IO) {
        if (!loadCore()) return@withContext "Failed to load incycore native library"
        val error = when (config.protocol) {
            ProxyProtocol.SSTP -> IncyCore.startSSTP(-1, settings(config, serverUrl).toString())
            ProxyProtocol.OPENCONNECT -> IncyCore.startOpenConnect(-1, settings(config, serverUrl).toString())
            ProxyProtocol.AMNEZIAWG -> IncyCore.startAmneziaWG(-1, config.amneziaConfText.orEmpty())
            else -> "${config.protocol} is run by xray, not by the core"
        }
        if (error == null) active = config.protocol
        error
    }

    fun stopTunnel() {
        when (active) {
            ProxyProtocol.SSTP -> IncyCore.stopSSTP()
            ProxyProtocol.OPENCONNECT -> IncyCore.stopOpenConnect()
            ProxyProtocol.AMNEZIAWG -> IncyCore.stopAmneziaWG()
            else -> {}
        }
        active = null
    }

    /** Cumulative bytes (up, down) of the running tunnel; zeros when none runs. */
    fun readCounters(): Pair<Long, Long> = when (active) {
        ProxyProtocol.SSTP -> IncyCore.sstpStats()
        ProxyProtocol.OPENCONNECT -> IncyCore.openConnectStats()
        ProxyProtocol.AMNEZIAWG -> IncyCore.amneziaWGStats()
        else -> 0L to 0L
    }

    private fun loadCore(): Boolean = IncyCore.isNativeLoaded() || IncyCore.init()

    private fun settings(config: VLESSConfig, serverUrl: String): JSONObject = JSONObject().apply {
        put("server", serverUrl.ifBlank { "${config.address}:${config.port}" })
        put("username", config.username ?: config.uuid)
        put("password", config.password.orEmpty())
        if (config.protocol == ProxyProtocol.SSTP) {
            put("sni", config.sstpSni ?: config.address)
            config.sstpDns?.let { put("dns", it) }
            put("allowInsecure", config.sstpAllowInsecure)
            config.sstpCaCert?.let { put("caCert", it) }
        } else {
            config.ocGroup?.let { put("group", it) }
            put("sni", config.ocSni ?: config.address)
            put("allowInsecure", config.ocAllowInsecure)
            config.ocServerCertSha256?.let { put("serverCertSha256", it) }
        }
    }
}

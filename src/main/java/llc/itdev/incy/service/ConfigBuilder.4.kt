package llc.itdev.incy.service

import java.net.URLDecoder
import llc.itdev.incy.domain.model.ConnectionOptions
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONArray
import org.json.JSONObject

class ConfigBuilder private constructor(){

    companion object{
        val instance: ConfigBuilder = ConfigBuilder()

        /**
         * Builds the "streamSettings" object. "security" is matched exactly ("tls", "reality"),
         * while "network" is lowercased before the switch below, so "WS" selects wsSettings but
         * "TLS" adds no tlsSettings.
         */
        private fun buildStreamSettings(config: VLESSConfig, options: ConnectionOptions): JSONObject {
            return JSONObject().apply {
                put("network", config.network)
                put("security", config.security)

                // The sockopt object is written only when at least one of the three conditions
                // below holds. Keep this check in step with them. Fragment routing applies only to
                // tls or reality, and a mark of 0 or below means no mark.
                val needsSockopt = (options.fragmentEnabled && config.security in listOf("tls", "reality")) ||
                    options.interfaceName != null ||
                    options.socketMark > 0

                if (needsSockopt) {
                    put("sockopt", JSONObject().apply {
                        if (options.fragmentEnabled && config.security in listOf("tls", "reality"))
                            put("dialerProxy", "fragment")
                        options.interfaceName?.let { put("interface", it) }
                        if (options.socketMark > 0) put("mark", options.socketMark)
                    })
                }

                if (config.security == "tls") {
                    put("tlsSettings", JSONObject().apply {
                        // Falls back to the server address when no SNI is set.
                        put("serverName", config.serverName ?: config.address)
                        if (config.allowInsecure == true) put("allowInsecure", true)
                        config.fingerprint?.let { put("fingerprint", it) }
                        config.alpn?.let { alpnList ->
                            put("alpn", JSONArray().apply {
                                alpnList.forEach { put(it) }
                            })
                        }
                        // Empty strings count as absent, so these keys are written only with a
                        // value.
                        config.pinnedPeerCertSha256?.takeIf { it.isNotEmpty() }?.let { put("pinnedPeerCertSha256", it) }
                        config.verifyPeerCertByName?.takeIf { it.isNotEmpty() }?.let { put("verifyPeerCertByName", it) }
                        config.echConfigList?.takeIf { it.isNotEmpty() }?.let { put("echConfigList", it) }
                    })
                }

                if (config.security == "reality") {
                    put("realitySettings", JSONObject().apply {
                        put("show", false)
                        put("fingerprint", config.fingerprint ?: "chrome")
                        put("serverName", config.serverName ?: config.address)
                        put("shortId", config.shortId ?: "")
                        // Null or empty gives "/". If percent-decoding fails, the raw string is
                        // kept rather than dropping the field.
                        val decodedSpiderX = config.spiderX?.takeIf { it.isNotEmpty() }?.let {
                            try {
                                URLDecoder.decode(it, "UTF-8")
                            } catch (e: Exception) {
                                it
                            }
                        } ?: "/"
                        put("spiderX", decodedSpiderX)
                        // The public key is written both as "password" and as "publicKey"
                        config.publicKey?.takeIf { it.isNotEmpty() }?.let {
                            put("password", it)
                            put("publicKey", it)
                        }
                        // ML-DSA-65 verification key
                        config.mldsa65Verify?.takeIf { it.isNotEmpty() }?.let {
                            put("mldsa65Verify", it)
                        }
                    })
                }

                // finalMask: raw JSON passed through as "finalmask"
                config.finalMask?.takeIf { it.isNotEmpty() }?.let { maskJson ->
                    try {
                        put("finalmask", JSONObject(maskJson))
                    } catch (_: Exception) {
                        // Invalid JSON, skip
                    }
                }

                // A network with no case here gets no transport settings object. Only "network"
                // and "security" are written for it.
                when (config.network.lowercase()) {
                    "ws" -> put("wsSettings", JSONObject().apply {
                        config.path?.let { put("path", it) }
                        config.host?.let {
                            put("headers", JSONObject().apply { put("Host", it) })
                        }
                    })

                    "tcp" -> {
                        // Null or empty counts as "none". Only "http" produces tcpSettings, and
                        // any other value writes nothing.
                        val headerType = config.headerType?.takeIf { it.isNotEmpty() } ?: "none"
                        if (headerType == "http") {
                            put("tcpSettings", JSONObject().apply {
                                put("header", JSONObject().apply {
                                    put("type", "http")
                                    put("request", JSONObject().apply {
                                        put("version", "1.1")
                                        put("method", "GET")
                                        put("path", JSONArray().apply { put(config.path ?: "/") })
                                        put("headers", JSONObject().apply {
                                            // Host falls back to the server address, as serverName
                                            // does for TLS.
                                            put("Host", JSONArray().apply { put(config.host ?: config.address) })
                                            put("User-Agent", JSONArray().apply {
                                                put("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                                            })
                                            put("Accept-Encoding", JSONArray().apply { put("gzip, deflate") })
                                            put("Connection", JSONArray().apply { put("keep-alive") })
                                            put("Pragma", "no-cache")
                                        })
                                    })
                                })
                            })
                        }
                    }

                    "h2", "http" -> put("httpSettings", JSONObject().apply {
                        config.host?.let { host -> put("host", JSONArray().apply { put(host) }) }
                        put("path", config.path ?: "/")
                    })

                    "grpc" -> put("grpcSettings", JSONObject().apply {
                        config.serviceName?.let { put("serviceName", it) }
                        config.authority?.takeIf { it.isNotEmpty() }?.let { put("authority", it) }
                    })

                    "httpupgrade" -> put("httpupgradeSettings", JSONObject().apply {
                        put("path", config.path?.takeIf { it.isNotEmpty() } ?: "/")
                        config.host?.takeIf { it.isNotEmpty() }?.let { put("host", it) }
                    })

                    "kcp" -> put("kcpSettings", JSONObject().apply {
                        // These fallbacks apply only when the value is unset. The other kcp values
                        // are always fixed.
                        put("mtu", config.mtu ?: 1350)
                        put("tti", config.tti ?: 50)
                        put("uplinkCapacity", 12)
                        put("downlinkCapacity", 100)
                        put("congestion", false)
                        put("readBufferSize", 2)
                        put("writeBufferSize", 2)
                        val headerType = config.headerType?.takeIf { it.isNotEmpty() } ?: "none"
                        // A header is written only for a type other than "none".
                        if (headerType.isNotEmpty() && headerType != "none") {
                            put("header", JSONObject().apply {
                                put("type", headerType)
                            })
                        }
                        config.seed?.takeIf { it.isNotEmpty() }?.let { put("seed", it) }
                    })

                    "xhttp", "splithttp" -> put("xhttpSettings", JSONObject().apply {
                        put("path", config.path?.takeIf { it.isNotEmpty() } ?: "/")
                        config.host?.takeIf { it.isNotEmpty() }?.let { put("host", it) }
                        config.mode?.takeIf { it.isNotEmpty() }?.let { put("mode", it) }
                        config.sessionIdTable?.let { put("sessionIDTable", it) }
                        config.sessionIdLength?.let { put("sessionIDLength", it) }
                        // Parsing, the key rename and put all sit in one try, so a failure in
                        // either of the first two drops the whole "extra" object.
                        config.extra?.takeIf { it.isNotEmpty() }?.let { extraStr ->
                            try {
                                val extraObj = JSONObject(extraStr)
                                instance.renameSessionKeys(extraObj)
                                put("extra", extraObj)
                            } catch (_: Exception) {
                                // Invalid extra JSON, skip
                            }
                        }
                    })

                    "quic" -> put("quicSettings", JSONObject().apply {
                        put("security", config.quicSecurity ?: "none")
                        put("key", config.quicKey ?: "")
                        val headerType = config.headerType?.takeIf { it.isNotEmpty() } ?: "none"
                        if (headerType.isNotEmpty() && headerType != "none") {
                            put("header", JSONObject().apply {
                                put("type", headerType)
                            })
                        }
                    })
                }
            }
        }

        /**
         * When enabled, the list is returned as is. Otherwise, rules starting with "geosite:",
         * "geoip:" or "ext:" are removed, ignoring case, and all other entries keep their order.
         * For example, ["GeoIP:cn", "domain:a.com"] becomes ["domain:a.com"].
         */
        private fun filterOutGeoRules(rules: List<String>, enabled: Boolean): List<String> {
            if (enabled) return rules
            return rules.filter { rule ->
                !rule.startsWith("geosite:", ignoreCase = true) &&
                !rule.startsWith("geoip:", ignoreCase = true) &&
                !rule.startsWith("ext:", ignoreCase = true)
            }
        }

    }
}

package llc.itdev.incy.service

import llc.itdev.incy.domain.model.ConnectionOptions
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.network.ServerAddresses
import org.json.JSONArray
import org.json.JSONObject

class ConfigBuilder {

    companion object {

        // Only the builder and the config are taken; everything else falls back to defaults.
        fun buildConfigWithDefaults(
            builder: ConfigBuilder,
            config: VLESSConfig,
            profile: RoutingProfile?,
            options: ConnectionOptions?,
            settings: SubscriptionConfig.PremiumSettings?,
            mask: Int
        ): String {
            return builder.buildConfig(config, null, ConnectionOptions(), null)
        }

        // Lets the plain "direct" outbound resolve domains itself unless a strategy or dialer proxy is already set.
        private fun applyForceIpToDirect(obj: JSONObject) {
            // The config is left unchanged when it has no "dns" object.
            obj.optJSONObject("dns") ?: return

            val outbounds = obj.optJSONArray("outbounds") ?: return
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(i) ?: continue
                // Every outbound matching both tag and protocol is updated, not just the first.
                if (outbound.optString("tag") == "direct" && outbound.optString("protocol") == "freedom") {
                    // Missing containers are created here but attached below only when ForceIP is
                    // written, so outbounds that already carry a strategy or dialer proxy stay
                    // untouched.
                    val streamSettings = outbound.optJSONObject("streamSettings") ?: JSONObject()
                    val sockopt = streamSettings.optJSONObject("sockopt") ?: JSONObject()

                    val settings = outbound.optJSONObject("settings")
                    val dialerProxy = sockopt.optString("dialerProxy")
                    val hasTransformInSockopt = sockopt.has("domainStrategy")
                    val hasDomainStrategyInTop = outbound.has("targetStrategy")
                    val hasDomainStrategyInSettings = settings?.has("domainStrategy") == true || settings?.has("targetStrategy") == true

                    if (dialerProxy.isBlank() && !hasTransformInSockopt && !hasDomainStrategyInTop && !hasDomainStrategyInSettings) {
                        sockopt.put("domainStrategy", "ForceIP")
                        streamSettings.put("sockopt", sockopt)
                        outbound.put("streamSettings", streamSettings)
                    }
                }
            }
        }

        private fun buildOutbound(config: VLESSConfig, options: ConnectionOptions): JSONObject {
            // The address is normalised once, so every settings and stream builder below sees the
            // same value.
            val resolvedConfig = config.copy(address = ServerAddresses.normalize(config.address))
            return JSONObject().apply {
                put("tag", "proxy")

                // Hysteria2 is written under the "hysteria" protocol name; the others use the
                // lowercased enum name, so SHADOWSOCKS becomes "shadowsocks".
                put("protocol", if (resolvedConfig.protocol == ProxyProtocol.HYSTERIA2) "hysteria" else resolvedConfig.protocol.name.lowercase())

                put("settings", when (resolvedConfig.protocol) {
                    ProxyProtocol.HYSTERIA2 -> buildHysteria2Settings(resolvedConfig)
                    ProxyProtocol.VLESS     -> buildVlessSettings(resolvedConfig)
                    ProxyProtocol.VMESS     -> buildVmessSettings(resolvedConfig)
                    ProxyProtocol.TROJAN    -> buildTrojanSettings(resolvedConfig)
                    ProxyProtocol.SHADOWSOCKS -> buildShadowsocksSettings(resolvedConfig)

                    ProxyProtocol.SOCKS     -> buildSocksSettings(resolvedConfig)
                    ProxyProtocol.HTTP      -> buildHttpSettings(resolvedConfig)

                    ProxyProtocol.WIREGUARD -> buildWireGuardJson(resolvedConfig)
                    // These protocols get an empty settings object.
                    ProxyProtocol.SSTP, ProxyProtocol.OPENCONNECT, ProxyProtocol.AMNEZIAWG -> JSONObject()
                })

                val customIface = options.bindInterface
                val customMark = options.routingMark
                // A routing mark of zero or below counts as unset.
                val hasCustom = customIface != null || customMark > 0

                when (resolvedConfig.protocol) {
                    ProxyProtocol.HYSTERIA2 -> {

                        val stream = buildHysteria2StreamSettings(resolvedConfig)
                        if (hasCustom) {
                            stream.put("sockopt", JSONObject().apply {
                                customIface?.let { put("interface", it) }
                                if (customMark > 0) put("mark", customMark)
                            })
                        }
                        put("streamSettings", stream)
                    }
                    ProxyProtocol.SHADOWSOCKS, ProxyProtocol.SOCKS, ProxyProtocol.HTTP, ProxyProtocol.WIREGUARD -> {

                        // These protocols get streamSettings only to carry custom socket options;
                        // otherwise the key is omitted.
                        if (hasCustom) {
                            put("streamSettings", JSONObject().apply {
                                put("sockopt", JSONObject().apply {
                                    customIface?.let { put("interface", it) }
                                    if (customMark > 0) put("mark", customMark)
                                })
                            })
                        }
                    }
                    else -> {

                        put("streamSettings", buildStreamSettings(resolvedConfig, options))
                    }
                }

                // A null flow and an empty flow both count as no flow.
                val hasFlow = !resolvedConfig.flow.isNullOrEmpty()
                // Mux is added only when enabled, no flow is set, the network is not xhttp or
                // splithttp in any case, and the protocol is not in the excluded list. That leaves
                // VLESS without flow, VMess, Trojan, SSTP, OpenConnect and AmneziaWG.
                val mux = options.muxEnabled && !hasFlow && (resolvedConfig.network.lowercase() !in listOf("xhttp", "splithttp")) && resolvedConfig.protocol !in listOf(ProxyProtocol.SHADOWSOCKS, ProxyProtocol.HYSTERIA2, ProxyProtocol.SOCKS, ProxyProtocol.HTTP, ProxyProtocol.WIREGUARD)
                if (mux) {
                    put("mux", JSONObject().apply {
                        put("enabled", true)
                        put("concurrency", options.muxConcurrency)
                        put("xudpConcurrency", options.xudpConcurrency)
                        put("xudpProxyUDP443", options.xudpProxyUdp443)
                    })
                }
            }
        }

        private fun buildVlessSettings(config: VLESSConfig): JSONObject {
            return JSONObject().apply {
                put("vnext", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", config.address)
                        put("port", config.port)
                        put("users", JSONArray().apply {
                            put(JSONObject().apply {
                                put("id", config.id)
                                put("encryption", config.encryption)
                                put("level", 8)
                                val flow = config.flow
                                if (!flow.isNullOrEmpty()) put("flow", flow)
                            })
                        })
                    })
                })
            }
        }

        private fun buildVmessSettings(config: VLESSConfig): JSONObject {
            return JSONObject().apply {
                put("vnext", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", config.address)
                        put("port", config.port)
                        put("users", JSONArray().apply {
                            put(JSONObject().apply {
                                put("id", config.id)
                                // A missing alterId is written as 0, and an empty encryption
                                // becomes "auto".
                                put("alterId", config.alterId ?: 0)
                                put("security", config.encryption.ifEmpty { "auto" })
                                put("level", 8)
                            })
                        })
                    })
                })
            }
        }

        private fun buildTrojanSettings(config: VLESSConfig): JSONObject {
            // Trojan falls back to the id when no password is set.
            val password = config.password ?: config.id
            return JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", config.address)
                        put("port", config.port)
                        put("password", password)
                        put("level", 8)
                    })
                })
            }
        }

        private fun buildShadowsocksSettings(config: VLESSConfig): JSONObject {
            // Without a method, aes-256-gcm is used; a missing password is written as empty.
            val method = config.method ?: "aes-256-gcm"
            val password = config.password ?: ""
            return JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", config.address)
                        put("port", config.port)
                        put("method", method)
                        put("password", password)
                        put("level", 8)
                    })
                })
            }
        }

        private fun buildHysteria2Settings(config: VLESSConfig): JSONObject {
            return JSONObject().apply {
                put("version", 2)
                put("address", config.address)
                put("port", config.port)
            }
        }

        private fun buildHysteria2StreamSettings(config: VLESSConfig): JSONObject {
            val tlsSettings = JSONObject().apply {
                // The SNI falls back to the server address, and the ALPN list falls back to h3
                // alone.
                put("serverName", config.sni ?: config.address)

                // A null allowInsecure is treated as false.
                put("allowInsecure", config.allowInsecure == true)
                put("alpn", JSONArray(config.alpn ?: listOf("h3")))
                config.fingerprint?.let { put("fingerprint", it) }

                // Only the first non-blank comma-separated hash is kept, trimmed, so " ,ab12,
                // cd34" gives "ab12".
                config.pinnedPeerCertSha256?.split(",")?.firstOrNull { it.isNotBlank() }?.let { put("pinnedPeerCertSha256", it.trim()) }
            }

            return JSONObject().apply {
                put("network", "hysteria")
                put("security", "tls")
                put("hysteriaSettings", JSONObject().apply {
                    put("version", 2)
                    // A missing password yields an empty auth value.
                    put("auth", config.password ?: "")

                })
                put("tlsSettings", tlsSettings)

                // An empty or unparseable finalMask string falls back to an empty object instead
                // of failing the build.
                val finalMask = config.finalMask
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { runCatching { JSONObject(it) }.getOrNull() }
                    ?: JSONObject()

                val hyObfsPassword = config.obfsPassword?.takeIf { it.isNotEmpty() }
                // An existing "udp" entry in finalMask wins. Salamander is added only when there
                // is none, the type matches after trimming and lowercasing, and the obfs password
                // is non-empty.
                if (!finalMask.has("udp")) {
                    when (config.obfsType?.trim()?.lowercase()) {
                        "salamander" -> if (hyObfsPassword != null) {
                            finalMask.put("udp", JSONArray().put(JSONObject().apply {
                                put("type", "salamander")
                                put("settings", JSONObject().put("password", hyObfsPassword))
                            }))
                        }

                    }
                }
                // finalmask is omitted when nothing ended up in it.
                if (finalMask.length() > 0) put("finalmask", finalMask)
            }
        }

        private fun buildSocksSettings(config: VLESSConfig): JSONObject {
            return JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", config.address)
                        put("port", config.port)
                        // Credentials are written only when the id is non-empty; a missing
                        // password becomes an empty pass.
                        if (config.id.isNotEmpty()) {
                            put("users", JSONArray().apply {
                                put(JSONObject().apply {
                                    put("user", config.id)
                                    put("pass", config.password ?: "")
                                })
                            })
                        }
                    })
                })
            }
        }

        private fun buildHttpSettings(config: VLESSConfig): JSONObject {
            return JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", config.address)
                        put("port", config.port)
                        // Credentials are written only when the id is non-empty; a missing
                        // password becomes an empty pass.
                        if (config.id.isNotEmpty()) {
                            put("users", JSONArray().apply {
                                put(JSONObject().apply {
                                    put("user", config.id)
                                    put("pass", config.password ?: "")
                                })
                            })
                        }
                    })
                })
            }
        }

        // Turns a host or bracketed IPv6 address into a single-host CIDR.
        private fun String.toHostCidr(): String {
            val s = trim()
            // Blank input returns an empty string with no prefix added.
            if (s.isEmpty()) return s

            val host = when {
                s.startsWith("[") -> {
                    val end = s.indexOf(']')
                    // Without a closing bracket the string is used unchanged, opening bracket
                    // included.
                    if (end > 0) s.substring(1, end) else s
                }
                else -> s.substringBefore('/')
            }
            val prefix = if (host.contains(":")) 128 else 32
            return "$host/$prefix"
        }
    }

}

package llc.itdev.incy.domain.model

/** The protocol of a server; SSTP, OpenConnect and AmneziaWG run outside xray, through the core. */
enum class ProxyProtocol {
    VLESS,
    VMESS,
    TROJAN,
    SHADOWSOCKS,
    SOCKS,
    HTTP,
    HYSTERIA2,
    WIREGUARD,
    SSTP,
    OPENCONNECT,
    AMNEZIAWG
}

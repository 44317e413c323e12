package llc.itdev.incy.domain.model

/** TUN captures all traffic; SYSTEM_PROXY points the system at the local proxy; PROXY_ONLY just runs it. */
enum class ConnectionMode {
    TUN,
    SYSTEM_PROXY,
    PROXY_ONLY
}

package llc.itdev.incy.domain.model

enum class ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    ERROR;

    /** A tunnel is up or being brought up, so a toggle disconnects. */
    val isActive: Boolean
        get() = this == CONNECTING || this == CONNECTED
}

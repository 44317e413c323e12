package llc.itdev.incy.domain.model

/** Keeps a tunnel MTU that a subscription asks for within what a TUN device accepts. */
object MtuLimiter {
    /** IPv6 needs at least 1280; 9000 is a jumbo frame. */
    private const val MIN_MTU = 1280
    private const val MAX_MTU = 9000

    fun limit(mtu: Int): Int = mtu.coerceIn(MIN_MTU, MAX_MTU)
}

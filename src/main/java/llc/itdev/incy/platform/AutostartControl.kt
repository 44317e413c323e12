package llc.itdev.incy.platform

/** Starting INCY at login: whether it is on, and turning it on or off. */
interface AutostartControl {
    val isEnabled: Boolean
    fun enable()
    fun disable()
}

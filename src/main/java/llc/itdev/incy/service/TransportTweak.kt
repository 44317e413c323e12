package llc.itdev.incy.service

/** The transport tweaks a provider's link can turn off ([ServiceEvent.TransportDisabled]). */
enum class TransportTweak { MUX, NOISES }

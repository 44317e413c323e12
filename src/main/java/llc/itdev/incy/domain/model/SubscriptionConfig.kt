package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * A provider's config for its subscriptions, as the provider lookup returns it (JSON) and the
 * domain lookup caches it per host. Every field is optional; a missing one means "not set".
 */
@Serializable
data class SubscriptionConfig(
    private val enabled: Boolean = true,
    private val settings: Settings = Settings(),
    private val theme: Theme? = null,
    private val direct: DirectConfig? = null,
    val premiumSettings: PremiumSettings? = null,
    /** The subscription response's token header is kept only for configs that use one. */
    val usesToken: Boolean = false,
) {
    /** A disabled config keeps its hosts and names, but no longer switches settings or theme. */
    fun enabled(): Boolean = enabled

    fun settings(): Settings = settings

    fun theme(): Theme? = theme

    /** The premium state and expiry reminder of the subscription, while the config is enabled. */
    fun resolveDirectConfig(): DirectConfig? = direct?.takeIf { enabled }

    @Serializable
    data class Settings(
        private val hosts: List<String> = emptyList(),
        private val hideCheck: Boolean? = null,
        private val displayName: String? = null,
        private val webUrl: String? = null,
        private val toggleDefault: Boolean? = null,
        private val pingMethod: String? = null,
        private val dnsServer: String? = null,
    ) {
        /** Hosts that serve the subscription besides the one in its URL. */
        fun hostList(): List<String> = hosts

        /** Whether the subscription's availability check is hidden; null leaves it as it is. */
        fun flag(): Boolean? = hideCheck

        fun displayName(): String? = displayName

        fun webUrl(): String? = webUrl

        fun toggleDefault(): Boolean? = toggleDefault

        fun pingMethod(): String? = pingMethod

        fun dnsServer(): String? = dnsServer
    }

    @Serializable
    data class Theme(private val dark: Boolean = false) {
        fun isDark(): Boolean = dark
    }

    @Serializable
    data class DirectConfig(
        val isPremium: Boolean = false,
        val retentionPolicy: RetentionPolicy? = null,
    )

    /** Mirror domains of the subscription and the fragment settings its servers need. */
    @Serializable
    data class PremiumSettings(
        val domains: List<String> = emptyList(),
        val fragmentPackets: String? = null,
        val fragmentLength: String? = null,
        val fragmentInterval: String? = null,
    )
}

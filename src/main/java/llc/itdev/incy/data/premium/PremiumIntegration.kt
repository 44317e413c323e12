/*
 * Keeps stored subscriptions in step with the settings a provider returns from a domain lookup,
 * and reports device activity to the premium manager. Both sync paths normalize the subscription
 * URL and look up its config under a SHA-256 hash of the hardware id. They then rewrite the saved
 * copy only if a subscription with the same id and URL is still stored. Only syncSubscription can
 * also apply theme and DNS settings, and it registers the device afterwards. All work runs on the
 * injected scope, and resolve failures fall back to the unchanged input.
 */
package llc.itdev.incy.data.premium

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.DomainLookup
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.latency.HostReplacer
import llc.itdev.incy.service.PremiumManager
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException

class PremiumIntegration(
    private val premiumManager: PremiumManager,
    private val syncer: SubscriptionRepository,
    private val domainLookup: DomainLookup,
    private val preferences: PreferencesManager,
    private val scope: CoroutineScope,
    ) {

    /**
     * Computed on first use. The hardware id only reaches the lookup calls as this 64-character
     * lowercase hex digest.
     */
    private val deviceHash by lazy { sha256Hex(premiumManager.hwid) }

    /**
     * With dnsAutoSet true, the provider may replace a toggle the user set, and may set the theme
     * subscription and the DNS server. Without it, only the ping method can change among these
     * preferences.
     */
    fun syncSubscription(subscription: Subscription, dnsAutoSet: Boolean = false): Job {
        return scope.launch(Dispatchers.IO) {
            // A URL that cannot be normalized ends the job here, so the device is not registered
            // either.
            val url = DomainLookup.normalize(subscription.url) ?: return@launch

            // A failed lookup becomes null. That skips the update but still reaches device
            // registration below.
            val result = domainLookup.lookup(url, deviceHash).getOrNull()
            if (result != null) {
                // Takes a single snapshot of the stored list rather than collecting the flow.
                val existing = syncer.getSubscriptionFlow().first()
                // Only a subscription that is still stored gets updated
                if (existing.any { it.id == subscription.id && it.url == subscription.url }) {
                    // For example, [" a.com ", ""] becomes ["a.com"].
                    val hosts = result.settings().hostList()
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }

                    // A non-null provider flag replaces the stored value. A null flag keeps it.
                    val hide = result.settings().flag() ?: subscription.hideCheck

                    // A name the user set always wins. A blank provider name counts as absent.
                    val updatedTitle = subscription.customName ?: result.settings().displayName()?.takeIf { it.isNotBlank() }
                    val updatedSupport = subscription.supportURL ?: result.settings().webUrl()?.takeIf { it.isNotBlank() }

                    val toggleDefault = result.settings().toggleDefault()
                    // For example, with the config enabled, dnsAutoSet false and a user override
                    // recorded, the existing toggleOverride is kept whatever the provider default
                    // is.
                    val providerMayOverride = result.enabled() &&
                        (dnsAutoSet || !preferences.hasToggleOverride(subscription.id))
                    // A provider default of true resets the value, false switches it off
                    val toggle = if (toggleDefault != null && providerMayOverride) {
                        if (toggleDefault) null else false
                    } else {
                        subscription.toggleOverride
                    }

                    val updated = subscription.copy(
                        fallbackHosts = hosts,
                        hideCheck = hide,
                        customName = updatedTitle,
                        supportURL = updatedSupport,
                        lastUpdated = System.currentTimeMillis(),
                        toggleOverride = toggle,
                        premiumConfig = result,
                    )

                    // Saved before any preference side effects, so those run only once the
                    // subscription is persisted.
                    syncer.saveSubscription(updated)

                    if (dnsAutoSet) {
                        applyTheme(updated, result)
                    }

                    if (result.enabled()) {
                        val pingMethod = result.settings().pingMethod()
                        if (pingMethod != null &&
                            listOf("incy", "tcp", "proxy_head", "proxy_get", "icmp").contains(pingMethod)
                        ) {
                            // Launched on the outer scope, not as a child of this job. The
                            // returned Job can therefore complete before the preference is
                            // written.
                            scope.launch { preferences.setPingMethod(pingMethod, dnsAutoSet) }
                        }

                        val dnsServer = result.settings().dnsServer()?.takeIf { it.isNotBlank() }
                        if (dnsServer != null && dnsAutoSet) {
                            scope.launch { preferences.setDnsServer(dnsServer) }
                        }
                    }
                }
            }

            // Runs whenever the URL normalized, even if the lookup failed or the subscription is
            // no longer stored. A failure is only logged.
            premiumManager.registerDevice(url).onFailure {
                System.err.println("[PremiumIntegration] register-device failed: ${it.message}")
            }
        }
    }

    /**
     * Applies the same field updates as syncSubscription with dnsAutoSet false, but a failed
     * lookup ends here without registering the device. A toggle override the user set is never
     * replaced.
     */
    fun refreshSubscription(subscription: Subscription) {
        scope.launch(Dispatchers.IO) {
            val url = DomainLookup.normalize(subscription.url) ?: return@launch

            val result = domainLookup.lookup(url, deviceHash).getOrNull() ?: return@launch

            val existing = syncer.getSubscriptionFlow().first()
            // Only a subscription that is still stored gets updated
            if (existing.any { it.id == subscription.id && it.url == subscription.url }) {
                val hosts = result.settings().hostList()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }

                val hide = result.settings().flag() ?: subscription.hideCheck

                val updatedTitle = subscription.customName ?: result.settings().displayName()?.takeIf { it.isNotBlank() }
                val updatedSupport = subscription.supportURL ?: result.settings().webUrl()?.takeIf { it.isNotBlank() }

                val toggleDefault = result.settings().toggleDefault()
                val providerMayOverride = result.enabled() && !preferences.hasToggleOverride(subscription.id)
                // A provider default of true resets the value, false switches it off
                val toggle = if (toggleDefault != null && providerMayOverride) {
                    if (toggleDefault) null else false
                } else {
                    subscription.toggleOverride
                }

                val updated = subscription.copy(
                    fallbackHosts = hosts,
                    hideCheck = hide,
                    customName = updatedTitle,
                    supportURL = updatedSupport,
                    lastUpdated = System.currentTimeMillis(),
                    toggleOverride = toggle,
                    premiumConfig = result,
                )

                syncer.saveSubscription(updated)
            }
        }
    }

    /**
     * Reports activity first, then starts one full refresh if a force refresh is pending.
     */
    fun onAppOpen() {
        scope.launch(Dispatchers.IO) {
            premiumManager.sendDeviceUpdate("app_open")
            premiumManager.sendLastActive()

            if (premiumManager.forceRefreshPendingState.value) {
                // The flag is cleared before refreshing, so a second app open does not start the
                // refresh again.
                premiumManager.clearForceRefreshPending()
                syncer.refreshAllSubscriptions()
            }
        }
    }

    /**
     * Returns true at most once per pending flag, clearing it. The caller is then expected to do
     * the refresh itself.
     */
    suspend fun checkAndConsume(): Boolean = withContext(Dispatchers.IO) {
        premiumManager.sendLastActive()
        if (premiumManager.forceRefreshPendingState.value) {
            premiumManager.clearForceRefreshPending()
            true
        } else {
            false
        }
    }

    suspend fun resolveDomain(host: String): String {
        return try {
            domainLookup.resolve(host, deviceHash)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            System.err.println("[PremiumIntegration] Domain lookup unavailable: ${e.javaClass.simpleName}")
            host
        }
    }

    /** [url] with its host swapped for the one the provider serves it under now. */
    suspend fun resolveUrl(url: String): String {
        // A URL with no extractable host, or one where the host swap yields null, comes back as
        // given.
        val host = DomainLookup.extractHost(url) ?: return url
        val resolved = resolveDomain(host)
        return if (resolved == host) url else HostReplacer.replace(url, resolved) ?: url
    }

    /**
     * Sets the theme subscription only for an enabled config with a dark theme. Any other theme
     * leaves the earlier choice in place.
     */
    private fun applyTheme(subscription: Subscription, result: SubscriptionConfig) {
        if (!result.enabled()) return
        val pt = result.theme() ?: return
        if (pt.isDark()) {
            scope.launch { preferences.setThemeSubscriptionId(subscription.id) }
        }
    }


    private fun sha256Hex(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte is formatted as two hex digits, and a negative byte prints as its unsigned
        // value. The 32 digest bytes give 64 characters.
        return md.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}

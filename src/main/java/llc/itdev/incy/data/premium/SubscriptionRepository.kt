/*
 * Keeps the stored subscriptions and their server lists in step with what each subscription URL
 * returns. Read flows pass every stored record through attachConfig, so a record without its own
 * premium config shows the one cached by the domain lookup for its host. Adding a subscription
 * saves it and then refreshes it at once. A refresh runs under a per-id mutex: it fetches,
 * replaces the servers, keeps a server selected, merges the response headers into the record and
 * applies the preference and routing settings. It then tells the listener and the sync notifier,
 * which are set after construction and skipped while null.
 */
package llc.itdev.incy.data.premium

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionStorage
import llc.itdev.incy.data.subscription.DomainLookup
import llc.itdev.incy.data.subscription.SubscriptionFetcher
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionHeaders
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.latency.HostReplacer
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.AutoUpdater
import llc.itdev.incy.service.GeoCacheCleaner

/**
 * Each nullable collaborator turns its steps into no-ops when it is null, for example no URL
 * resolving, no preference writes or no domain lookup.
 */
class SubscriptionRepository(
    private val storage: SubscriptionStorage,
    private val fetcher: SubscriptionFetcher,
    private val configStore: ServerRepository,
    private val importer: RoutingProfileRepository?,
    private val preferences: PreferencesManager?,
    private val domainLookup: DomainLookup?,
    private val clearCacheUseCase: GeoCacheCleaner?,
) {
    private var listener: PremiumIntegration? = null
    private var syncNotifier: AutoUpdater? = null
    /**
     * Re-emits whenever storage emits, so a new domain-lookup result shows only on the next
     * storage change.
     */
    private val subscriptionFlow: Flow<List<Subscription>> = storage.getSubscriptionFlow()
        .map { subscriptions ->
            subscriptions.map { subscription ->
                attachConfig(subscription)
            }
        }
    private val allSubscriptionsFlow: Flow<List<Subscription>> = storage.getAllSubscriptionsFlow()
        .map { subscriptions ->
            subscriptions.map { subscription ->
                attachConfig(subscription)
            }
        }
    private val mutexes = ConcurrentHashMap<String, Mutex>()

    fun setListener(listener: PremiumIntegration) {
        this.listener = listener
    }

    fun setSyncNotifier(syncNotifier: AutoUpdater) {
        this.syncNotifier = syncNotifier
    }

    fun getSubscriptionFlow(): Flow<List<Subscription>> = subscriptionFlow

    /**
     * Emits null while no stored subscription has this id, for example after it is deleted.
     */
    fun observeSubscription(id: String): Flow<Subscription?> =
        subscriptionFlow.map { subscriptions ->
            subscriptions.firstOrNull { it.id == id }
        }

    /**
     * Only switches features on: a header that is false or null leaves the stored preference as it
     * is. The fragmentation and noise blocks are independent, and each value is written only when
     * its header is present. Switching noises off happens in refreshSubscription through
     * disableNoises.
     */
    private suspend fun applyPreferences(headers: SubscriptionHeaders) {
        val prefs = preferences ?: return

        if (headers.fragmentationEnable == true) {
            prefs.setFragmentEnabled(true)
            headers.fragmentationPackets?.let { prefs.setFragmentPackets(it) }
            headers.fragmentationLength?.let { prefs.setFragmentLength(it) }
            headers.fragmentationInterval?.let { prefs.setFragmentInterval(it) }
        }

        if (headers.noisesEnable != true) return
        prefs.setNoisesEnabled(true)
        headers.noisesType?.let { prefs.setNoisesType(it) }
        headers.noisesPacket?.let { prefs.setNoisesPacket(it) }
        headers.noisesDelay?.let { prefs.setNoisesDelay(it) }
    }

    /**
     * The duplicate check runs against the resolved URL, so two raw links that resolve to the same
     * address count as one subscription and the second gets a failure.
     */
    suspend fun addSubscription(rawUrl: String, fromCryptLink: Boolean = false): Result<Subscription> {
        val (url, hwid) = Subscription.splitHwid(rawUrl)
        val resolvedUrl = listener?.resolveUrl(url) ?: url

        if (storage.exists(resolvedUrl)) {
            return Result.failure(Exception("Subscription already exists"))
        }

        // The first subscription (index 0) gets showOnHome null and every later one gets false;
        // the third added, with index 2, is stored with false.
        val nextIndex = storage.getNextOrderIndex()
        val subscription = Subscription(
            id = UUID.randomUUID().toString(),
            name = resolvedUrl.substringAfterLast("/").take(30),
            url = resolvedUrl,
            hwid = hwid,
            orderIndex = nextIndex,
            // Only the first subscription starts expanded
            showOnHome = if (nextIndex > 0) false else null,
            importedViaCrypt1 = fromCryptLink,
        )
        storage.save(subscription)

        // The listener hears of the subscription before any fetch, so it sees it without header
        // data.
        listener?.syncSubscription(subscription, true)

        // Refresh right away to fetch the metadata, then re-read the stored subscription
        return refreshSubscription(subscription.id).map {
            // A failed refresh is returned as the failure, but the record stays saved. On success
            // the record is re-read so header fields appear, with the in-memory copy as a fallback
            // if it was deleted in the meantime.
            storage.get(subscription.id) ?: subscription
        }
    }

    /**
     * Returns success(false) when skipped by minUpdateIntervalMs, success with the replaceServers
     * result after a full refresh, and failure when the record is missing, the fetch fails or a
     * step throws.
     */
    suspend fun refreshSubscription(
        subscriptionId: String,
        autoSelect: Boolean = true,
        minUpdateIntervalMs: Long = 0L,
        timeoutMs: Long = 0L,
    ): Result<Boolean> {
        // The inner call leaves timeoutMs at 0 so it takes the locked path below, and the timeout
        // also covers time spent waiting for the mutex.
        if (timeoutMs > 0L) {
            return withTimeoutOrNull(timeoutMs) { refreshSubscription(subscriptionId, autoSelect, minUpdateIntervalMs) }
                ?: Result.failure(Exception("Subscription refresh timed out"))
        }
        // Use Mutex to prevent concurrent refresh of the same subscription
        val mutex = mutexes.getOrPut(subscriptionId) { Mutex() }

        // Calls for the same id wait for each other, while different ids refresh in parallel.
        // withLock releases the mutex in a finally block, so the early returns inside also unlock
        // it.
        return mutex.withLock {
            try {
                // Any exception from checkAndConsume is swallowed and the refresh goes on.
                runCatching { listener?.checkAndConsume() }

                var subscription = storage.get(subscriptionId)
                    ?: return Result.failure(Exception("Subscription not found"))

                // With minUpdateIntervalMs 60000 and lastUpdated 30 seconds ago, nothing is
                // fetched and success(false) is returned. A record never updated (null) is always
                // refreshed.
                if (minUpdateIntervalMs > 0L) {
                    val lastUpdated = subscription.lastUpdated
                    if (lastUpdated != null && System.currentTimeMillis() - lastUpdated < minUpdateIntervalMs) {
                        return Result.success(false)
                    }
                }

                val originalUrl = subscription.url
                val resolvedUrl = listener?.resolveUrl(originalUrl) ?: originalUrl

                // Re-read after the suspending resolveUrl call, and the resolved URL is saved only
                // if the stored URL still equals the one that was resolved.
                subscription = storage.get(subscriptionId)
                    ?: return Result.failure(Exception("Subscription not found"))
                // Store the resolved address unless the URL was changed in the meantime
                if (subscription.url == originalUrl && resolvedUrl != originalUrl) {
                    subscription = subscription.copy(url = resolvedUrl)
                    storage.save(subscription)
                    HostReplacer.remember(originalUrl, resolvedUrl)
                }

                // Read before replaceServers, so this is the server selected before the new list
                // arrives.
                val currentConfig = configStore.observeSelectedServer().first()
                val isCurrentSubscription = currentConfig?.subscriptionId == subscriptionId

                // Domains stored on the record take precedence, and the lookup cache is asked only
                // when the record has no premium config.
                val premiumDomains = subscription.premiumConfig?.premiumSettings?.domains
                    ?: domainLookup?.let { lookup ->
                        DomainLookup.extractHost(subscription.url)
                            ?.let { host -> lookup.lookup(host)?.premiumSettings?.domains }
                    }
                // With fallbackHosts ["a.com"] and premium domains [" a.com ", "b.com", ""], the
                // result is ["a.com", "b.com"]: values are trimmed, blanks dropped and duplicates
                // removed in first-seen order.
                val domains = (subscription.fallbackHosts + (premiumDomains ?: emptyList()))
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                // A copy is made only when the list changed, and it is used only for the fetch
                // here and for the fallbackHosts saved below.
                val prepared = if (domains != subscription.fallbackHosts) {
                    subscription.copy(fallbackHosts = domains)
                } else {
                    subscription
                }

                // No User-Agent of our own: the fetcher sends its client one.
                val fetchResult = fetcher.fetchSubscription(prepared, null)
                    .getOrElse { return Result.failure(it) }

                // Order indexes are reset to the position in the response, 0 to n-1, which the
                // by-position match below relies on.
                val servers = fetchResult.servers.mapIndexed { index, server ->
                    server.copy(orderIndex = index)
                }
                val replaced = configStore.replaceServers(subscriptionId, servers)

                if (isCurrentSubscription) {
                    // Keep a server selected: same id, else same name, else same address, else same position
                    val newServers = configStore.observeServers(subscriptionId).first()
                    // currentConfig cannot be null here, because a null config makes
                    // isCurrentSubscription false.
                    val current = currentConfig!!
                    val currentName = current.name
                    val stillPresent = newServers.any { it.id == current.id }
                    if (!stillPresent) {
                        val byName = newServers.firstOrNull { it.name == currentName }
                        val byPosition = newServers.firstOrNull { it.orderIndex == current.orderIndex }
                        // When the old id is gone, the order of preference is same name, then
                        // findMatchingConfig, then same order index. If nothing matches, the
                        // selection is left as it is.
                        val replacement = byName ?: findMatchingConfig(current, newServers) ?: byPosition
                        if (replacement != null) {
                            configStore.selectServer(replacement.id)
                        }
                    }
                }

                val headers = fetchResult.headers
                // Title and color from the server are ignored once the user has overridden them
                val profileTitle = headers.profileName
                    ?.takeIf { it.isNotBlank() && preferences?.isTitleOverridden(subscription.id) != true }
                    ?: subscription.profileName
                // Unlike the title, a blank color header is accepted as long as the user has not
                // overridden the color.
                val profileColor = headers.profileColor
                    ?.takeIf { preferences?.isColorOverridden(subscription.id) != true }
                    ?: subscription.profileColor

                // Most fields keep their old value when a header is missing. Notice and promo
                // fields are taken as-is, so a missing header clears them. userInfo is replaced
                // whenever hasUserInfoHeader is set, even to null.
                val updated = subscription.copy(
                    profileName = profileTitle,
                    profileColor = profileColor,
                    description = headers.profileDescription ?: subscription.description,
                    lastUpdated = System.currentTimeMillis(),
                    updateInterval = headers.updateInterval ?: subscription.updateInterval,
                    expireTime = headers.expireTime ?: subscription.expireTime,
                    serversCount = servers.size,
                    userInfo = if (headers.hasUserInfoHeader) headers.userInfo else subscription.userInfo,
                    supportURL = headers.supportURL ?: subscription.supportURL,
                    webPageURL = headers.webPageURL ?: subscription.webPageURL,
                    announce = headers.announce ?: subscription.announce,
                    noticeText = headers.noticeText,
                    noticeUrl = headers.noticeUrl,
                    providerName = headers.providerName ?: subscription.providerName,
                    promoTitle = headers.promoTitle,
                    promoText = headers.promoText,
                    promoUrl = headers.promoUrl,
                    promoButton = headers.promoButton,
                    promoImage = headers.promoImage,
                    isPremium = headers.isPremium ?: subscription.isPremium,
                    isLocked = headers.isLocked ?: subscription.isLocked,
                    fallbackHosts = prepared.fallbackHosts,
                )
                // lastUpdated is set here, so the minUpdateIntervalMs check counts from a full
                // refresh.
                storage.save(updated)

                // The token header is stored only for configs that use a token, stored on the
                // record or found by the domain lookup.
                if (attachConfig(subscription).premiumConfig?.usesToken == true) {
                    headers.token?.let { token -> preferences?.setToken(token) }
                }

                // Runs after the record is saved. Its preference writes can be undone below by
                // disableNoises.
                applyPreferences(headers)

                val routingProfile = fetchResult.routingProfile
                // A failed import or name save is only logged and does not fail the refresh.
                if (routingProfile != null) {
                    AppLogger.info(
                        "SubRepo",
                        "Routing profile found: '${routingProfile.name}', sourceURL=${routingProfile.sourceUrl ?: "none"}",
                    )
                    try {
                        preferences?.setRoutingEnabled(true)
                        importer?.importProfile(routingProfile, autoSelect)
                        AppLogger.info(
                            "SubRepo",
                            "Routing profile '${routingProfile.name}' imported (autoSelect=$autoSelect)",
                        )
                        // Saved again with the profile name before the geo download, so a download
                        // failure keeps the name.
                        saveSubscription(updated.copy(routingProfileName = routingProfile.name))

                        // The geo download runs only when at least one geo URL is non-blank. Its
                        // failure is caught separately, so it is not logged as an import failure.
                        if (routingProfile.geoipUrl.isNotBlank() || routingProfile.geositeUrl.isNotBlank()) {
                            try {
                                importer?.downloadGeoFiles(routingProfile)
                            } catch (e: Exception) {
                                AppLogger.warn("SubRepo", "Geo download failed: ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        AppLogger.error("SubRepo", "Routing profile import failed: ${e.message}")
                    }
                }

                // disableRouting is applied only when the response carries no routing profile;
                // with a profile, routing was switched on above.
                if (fetchResult.routingProfile == null) {
                    AppLogger.debug("SubRepo", "No routing profile in subscription response")
                    if (fetchResult.disableRouting) {
                        preferences?.setRoutingEnabled(false)
                    }
                }

                // The mux and noise flags only switch features off, and nothing here switches them
                // back on.
                if (fetchResult.disableMux) {
                    preferences?.setMuxEnabled(false)
                }

                if (fetchResult.disableNoises) {
                    preferences?.setNoisesEnabled(false)
                }

                // Re-read so the listener sees the record as stored, including routingProfileName
                // saved above.
                storage.get(subscriptionId)?.let { refreshed ->
                    listener?.syncSubscription(refreshed)
                }
                // Runs after the save, so the expiry check can see the new expireTime.
                syncNotifier?.checkExpiry()

                Result.success(replaced)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * The servers are deleted before the record, and the cached lookup entry for the
     * subscription's host is evicted when the record existed.
     */
    suspend fun deleteSubscription(id: String) {
        val subscription = storage.get(id)
        configStore.deleteServers(id)
        storage.delete(id)
        if (subscription != null && domainLookup != null) {
            val host = DomainLookup.extractHost(subscription.url)
            if (host != null) {
                domainLookup.evict(host)
            }
        }
    }

    /**
     * Sets customName and leaves name, which was derived from the URL, unchanged. Does nothing for
     * an unknown id.
     */
    suspend fun renameSubscription(id: String, name: String) {
        val subscription = storage.get(id) ?: return
        storage.save(subscription.copy(customName = name))
    }

    suspend fun saveSubscription(subscription: Subscription) {
        storage.save(subscription)
    }

    /** The stored URL is replaced as it is, without a refresh. */
    suspend fun updateUrl(id: String, url: String) {
        val subscription = storage.get(id) ?: return
        storage.save(subscription.copy(url = url))
    }

    /**
     * Refreshes one after another in the flow's order, skips disabled subscriptions and never
     * auto-selects a routing profile. One failure does not stop the rest, and each result sits at
     * the position of its enabled subscription.
     */
    suspend fun refreshAllSubscriptions(): List<Result<Boolean>> {
        val subscriptions = subscriptionFlow.first()
        return subscriptions
            .filter { it.isEnabled }
            .map { subscription ->
                refreshSubscription(
                    subscriptionId = subscription.id,
                    autoSelect = false,
                )
            }
    }

    /**
     * Each id gets its position in the list, so ["b", "a"] gives b index 0 and a index 1.
     * Subscriptions not in the list keep their old index.
     */
    suspend fun reorderSubscriptions(orderedIds: List<String>) {
        orderedIds.forEachIndexed { index, id ->
            storage.updateOrderIndex(id, index)
        }
    }

    /**
     * A stored premium config always wins. The subscription comes back unchanged when there is no
     * lookup, no host in the URL or no cached entry.
     */
    private fun attachConfig(subscription: Subscription): Subscription {
        if (subscription.premiumConfig != null) return subscription

        val lookup = domainLookup ?: return subscription
        val host = DomainLookup.extractHost(subscription.url) ?: return subscription
        val cached = lookup.lookup(host) ?: return subscription

        return subscription.copy(premiumConfig = cached)
    }

    /**
     * The first pass needs address, port, security, sni and path to be equal. The second drops sni
     * and path, so a server whose only change is a new path is still found, and the first match in
     * list order wins.
     */
    private fun findMatchingConfig(
        config: VLESSConfig,
        servers: List<VLESSConfig>,
    ): VLESSConfig? {
        val exact = servers.firstOrNull { server ->
            server.address == config.address &&
                server.port == config.port &&
                server.security == config.security &&
                server.sni == config.sni &&
                server.path == config.path
        }
        if (exact != null) return exact

        return servers.firstOrNull { server ->
            server.address == config.address &&
                server.port == config.port &&
                server.security == config.security
        }
    }
}

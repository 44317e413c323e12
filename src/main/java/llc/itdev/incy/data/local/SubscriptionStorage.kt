/*
 * Maps between the domain Subscription and the generated Subscriptions row and runs the
 * subscription queries. Reads come as flows that SQLDelight re-queries on table changes, mapped on
 * Dispatchers.IO, while writes and single lookups are suspend calls moved to the same dispatcher.
 * toRow and toSubscription must stay in step: booleans become 0/1 longs, the fallback host list
 * becomes a comma-joined string, and user info is split into four nullable columns.
 */
package llc.itdev.incy.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import llc.itdev.incy.SubscriptionQueries
import llc.itdev.incy.Subscriptions
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionUserInfo

/**
 * Subscriptions kept in the subscriptions table. Fields without a column (see [Subscription]) are
 * not stored.
 */
class SubscriptionStorage(private val queries: SubscriptionQueries) {

    /** The enabled subscriptions in display order; emits again on every change of the table. */
    fun getSubscriptionFlow(): Flow<List<Subscription>> =
        queries.getEnabledSubscriptions().asFlow().mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toSubscription() } }

    /**
     * Unlike getSubscriptionFlow, this one also emits disabled subscriptions.
     */
    fun getAllSubscriptionsFlow(): Flow<List<Subscription>> =
        queries.getAllSubscriptions().asFlow().mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toSubscription() } }

    suspend fun exists(url: String): Boolean = withContext(Dispatchers.IO) {
        // executeAsOne throws when the query yields no row or more than one, so existsByUrl must
        // always return exactly one value.
        queries.existsByUrl(url).executeAsOne()
    }

    suspend fun getNextOrderIndex(): Int = withContext(Dispatchers.IO) {
        // The query's Long is narrowed to Int; a value beyond the Int range would wrap.
        queries.getNextOrderIndex().executeAsOne().toInt()
    }

    /** Inserts, or overwrites every column of the row with the same id. */
    suspend fun save(subscription: Subscription) = withContext(Dispatchers.IO) {
        // toRow writes a NULL into all four user-info columns when userInfo is null.
        queries.insertSubscription(subscription.toRow())
    }

    suspend fun get(id: String): Subscription? = withContext(Dispatchers.IO) {
        // An unknown id gives null rather than an exception.
        queries.getSubscriptionById(id).executeAsOneOrNull()?.toSubscription()
    }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        queries.deleteSubscription(id)
    }

    suspend fun updateOrderIndex(id: String, orderIndex: Int) = withContext(Dispatchers.IO) {
        // The order index is widened to Long and passed ahead of the id, in the generated query's
        // parameter order.
        queries.updateSubscriptionOrderIndex(orderIndex.toLong(), id)
    }

    /**
     * Nullable columns map straight across, and 0/1 longs become booleans. showOnHome keeps null
     * apart from false. The fallback hosts are split on commas, trimmed, and blanks are dropped,
     * so "a.com, b.com," reads back as [a.com, b.com].
     */
    private fun Subscriptions.toSubscription(): Subscription = Subscription(
        id = id,
        name = name,
        customName = customName,
        tunnelDns = tunnelDns,
        tunnelMtu = tunnelMtu?.toInt(),
        profileName = profileName,
        routingProfileName = routingProfileName,
        url = url,
        hwid = hwid,
        isEnabled = isEnabled == 1L,
        lastUpdated = lastUpdated,
        updateInterval = updateInterval,
        serversCount = serversCount.toInt(),
        // A row with no traffic or expiry values has no user info at all.
        userInfo = SubscriptionUserInfo(userInfoUpload, userInfoDownload, userInfoTotal, userInfoExpire)
            .takeIf { it != SubscriptionUserInfo() },
        supportURL = supportURL,
        webPageURL = webPageURL,
        announceURL = announceURL,
        announce = announce,
        bannerText = bannerText,
        bannerButtonText = bannerButtonText,
        bannerButtonUrl = bannerButtonUrl,
        bannerBgColor = bannerBgColor,
        bannerButtonColor = bannerButtonColor,
        createdAt = createdAt,
        orderIndex = orderIndex.toInt(),
        showOnHome = showOnHome?.let { it != 0L },
        importedViaCrypt1 = importedViaCrypt1 != 0L,
        hideUrl = hideUrl != 0L,
        hideCheck = hideCheck != 0L,
        fallbackHosts = fallbackHostsCsv.split(',').map { it.trim() }.filter { it.isNotEmpty() },
    )

    /**
     * This is the inverse of toSubscription. The host list is joined without escaping, so a host
     * that contains a comma would read back as two entries.
     */
    private fun Subscription.toRow(): Subscriptions = Subscriptions(
        id = id,
        name = name,
        customName = customName,
        profileName = profileName,
        routingProfileName = routingProfileName,
        url = url,
        hwid = hwid,
        isEnabled = if (isEnabled) 1L else 0L,
        lastUpdated = lastUpdated,
        updateInterval = updateInterval,
        serversCount = serversCount.toLong(),
        supportURL = supportURL,
        webPageURL = webPageURL,
        announceURL = announceURL,
        announce = announce,
        userInfoUpload = userInfo?.upload,
        userInfoDownload = userInfo?.download,
        userInfoTotal = userInfo?.total,
        userInfoExpire = userInfo?.expire,
        createdAt = createdAt,
        orderIndex = orderIndex.toLong(),
        showOnHome = showOnHome?.let { if (it) 1L else 0L },
        importedViaCrypt1 = if (importedViaCrypt1) 1L else 0L,
        fallbackHostsCsv = fallbackHosts.joinToString(","),
        tunnelDns = tunnelDns,
        tunnelMtu = tunnelMtu?.toLong(),
        hideUrl = if (hideUrl) 1L else 0L,
        hideCheck = if (hideCheck) 1L else 0L,
        bannerText = bannerText,
        bannerButtonText = bannerButtonText,
        bannerButtonUrl = bannerButtonUrl,
        bannerBgColor = bannerBgColor,
        bannerButtonColor = bannerButtonColor,
    )
}

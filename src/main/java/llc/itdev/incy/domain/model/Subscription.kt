/*
 * Describes one subscription as an immutable, serializable record of its source URL, optional
 * HWID, provider and banner data, display settings and update timing. Computed properties derive
 * what callers need, such as a display name, interval text and whether an update is due, without
 * changing any state. URL and HWID travel joined as "url#hwid" via urlWithHwid, and splitHwid or
 * baseUrl take them apart. A new instance gets a random UUID id and the current time as createdAt
 * unless these are given.
 */
package llc.itdev.incy.domain.model

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Subscription(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val customName: String? = null,
    val tunnelDns: String? = null,
    val tunnelMtu: Int? = null,
    val profileName: String? = null,
    val routingProfileName: String? = null,
    val url: String,
    val hwid: String? = null,
    val isEnabled: Boolean = true,
    val lastUpdated: Long? = null,
    val updateInterval: Long? = null,
    val serversCount: Int = 0,
    val userInfo: SubscriptionUserInfo? = null,
    val supportURL: String? = null,
    val supportEmail: String? = null,
    val webPageURL: String? = null,
    val announceURL: String? = null,
    val announce: String? = null,
    val premiumUrl: String? = null,
    val bannerText: String? = null,
    val bannerButtonText: String? = null,
    val bannerButtonUrl: String? = null,
    val bannerBgColor: String? = null,
    val bannerButtonColor: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val orderIndex: Int = 0,
    val showOnHome: Boolean? = null,
    val importedViaCrypt1: Boolean = false,
    val hideUrl: Boolean = false,
    val hideCheck: Boolean = false,
    val fallbackHosts: List<String> = emptyList(),
    // The fields down to toggleOverride have no column in the subscriptions table: they hold what
    // the last fetch and the provider gave until the row is read back.
    val description: String? = null,
    val profileColor: String? = null,
    val expireTime: Long? = null,
    val noticeText: String? = null,
    val noticeUrl: String? = null,
    val providerName: String? = null,
    val promoTitle: String? = null,
    val promoText: String? = null,
    val promoUrl: String? = null,
    val promoButton: String? = null,
    val promoImage: String? = null,
    val isPremium: Boolean = false,
    val isLocked: Boolean = false,
    val toggleOverride: Boolean? = null,
    // Kept in memory only; never written to or read from the serialized form.
    @Transient
    val premiumConfig: SubscriptionConfig? = null
) {
    // A null showOnHome counts as shown.
    val isShownOnHome: Boolean
        get() = showOnHome ?: true

    // Empty strings are skipped like nulls. If all three names are empty, the first 30 characters
    // of url are shown with "...".
    val displayName: String
        get() = customName?.takeIf { it.isNotEmpty() }
            ?: profileName?.takeIf { it.isNotEmpty() }
            ?: name.takeIf { it.isNotEmpty() }
            ?: "${url.take(30)}..."

    val hasUpdateInterval: Boolean
        get() = (updateInterval ?: 0L) > 0L

    val updateIntervalText: String?
        get() = updateInterval?.let { ms ->
            val hours = ms / (60 * 60 * 1000)
            // Integer division truncates. For example, 90,000,000 ms gives 25 hours and shows "1
            // д", 5,400,000 ms gives "1 ч", and 1,800,000 ms gives "30 мин".
            when {
                hours >= 24 -> "${hours / 24} д"
                hours > 0 -> "$hours ч"
                else -> "${ms / (60 * 1000)} мин"
            }
        }

    // A subscription never fetched is always due. An updateInterval of 0 makes it due on every
    // check. For example, with lastUpdated 1,000 ms ago and an interval of 600,000 ms, it is not
    // due.
    fun isUpdateDue(defaultInterval: Long): Boolean {
        val last = lastUpdated ?: return true
        val interval = updateInterval ?: defaultInterval
        return (System.currentTimeMillis() - last) >= interval
    }

    val urlWithHwid: String get() =
        if (hwid != null) "$url#$hwid" else url

    // Cuts at the first '#', so a '#' inside url itself is also cut off.
    val baseUrl: String get() =
        url.substringBefore("#")

    companion object {
        // Splits "url#hwid" into the URL and a non-empty HWID, if present.
        fun splitHwid(raw: String): Pair<String, String?> {
            // With limit 2, any later '#' stays in the HWID. "a#" and "a" both give ("a", null).
            val parts = raw.split("#", limit = 2)
            return parts[0] to parts.getOrNull(1)?.ifEmpty { null }
        }
    }
}

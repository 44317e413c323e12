/*
 * Holds one subscription record as an immutable value: source URL, display and profile names,
 * usage counters, banner styling and ordering, with equality and copy by value.
 */
package llc.itdev.incy

/**
 * Yes/no-looking fields such as isEnabled and hideUrl are typed Long rather than Boolean, so
 * callers must share one numeric encoding; nullable fields may be absent, while fallbackHostsCsv
 * is always non-null.
 */
data class Subscriptions(
    val id: String,
    val name: String,
    val customName: String?,
    val profileName: String?,
    val routingProfileName: String?,
    val url: String,
    val hwid: String?,
    val isEnabled: Long,
    val lastUpdated: Long?,
    val updateInterval: Long?,
    val serversCount: Long,
    val supportURL: String?,
    val webPageURL: String?,
    val announceURL: String?,
    val announce: String?,
    val userInfoUpload: Long?,
    val userInfoDownload: Long?,
    val userInfoTotal: Long?,
    val userInfoExpire: Long?,
    val createdAt: Long,
    val orderIndex: Long,
    val showOnHome: Long?,
    val importedViaCrypt1: Long,
    val fallbackHostsCsv: String,
    val tunnelDns: String?,
    val tunnelMtu: Long?,
    val hideUrl: Long,
    val hideCheck: Long,
    val bannerText: String?,
    val bannerButtonText: String?,
    val bannerButtonUrl: String?,
    val bannerBgColor: String?,
    val bannerButtonColor: String?,
)

package llc.itdev.incy.domain.model

import kotlin.math.ceil
import kotlinx.serialization.Serializable

/**
 * A provider's expiry reminder: from [noticeDays] days before the subscription expires, remind
 * once a day with [title] and [body], where `{name}` stands for the subscription and `{days}` for
 * the days left. Expiry is in epoch seconds, now in epoch milliseconds.
 */
@Serializable
data class RetentionPolicy(
    val isEnabled: Boolean = false,
    val noticeDays: Int = 3,
    val title: String = "Подписка истекает",
    val body: String = "«{name}»: осталось {days} дн.",
    /** The subscription (plan) the reminder's action leads to, as the provider names it. */
    val subscriptionId: String? = null,
    val subscriptionName: String? = null,
) {
    /** Days left, partial days rounded up (0 once expired); null when there is no expiry. */
    fun daysUntilExpiry(expiryTs: Long, nowMs: Long): Int? {
        if (expiryTs <= 0L) return null
        val leftMs = expiryTs * 1_000L - nowMs
        return ceil(leftMs / DAY_MS.toDouble()).toInt().coerceAtLeast(0)
    }

    /** True from [noticeDays] days before expiry until one day after it. */
    fun shouldNotify(expiryTs: Long, nowMs: Long): Boolean {
        if (daysUntilExpiry(expiryTs, nowMs) == null) return false
        val leftMs = expiryTs * 1_000L - nowMs
        return leftMs > -DAY_MS && leftMs <= noticeDays * DAY_MS
    }

    companion object {
        private const val DAY_MS = 24L * 3_600 * 1_000

        /** One key per subscription and expiry, so a renewed subscription is reminded again. */
        fun notificationKey(subscriptionId: String, expiryTs: Long): String =
            "retention_${subscriptionId}_$expiryTs"

        /** Due when never sent ([lastNotifiedMs] 0) or sent a day or more ago. */
        fun isNotificationDue(lastNotifiedMs: Long, nowMs: Long): Boolean =
            lastNotifiedMs <= 0L || nowMs - lastNotifiedMs >= DAY_MS

        fun formatTemplate(template: String, name: String, days: Int): String =
            template.replace("{name}", name).replace("{days}", days.toString())
    }
}

package llc.itdev.incy.service

import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.SubscriptionRepository
import llc.itdev.incy.domain.model.RetentionPolicy
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionUserInfo
import llc.itdev.incy.platform.PlatformNotifier

/**
 * Service that runs a periodic loop to keep subscriptions up-to-date.
 *
 * On each tick it:
 *   1. Checks [PreferencesManager.autoUpdateEnabled]
 *   2. Iterates over all subscriptions
 *   3. Refreshes those whose [Subscription.isUpdateDue] returns true
 *   4. Checks subscription expiry via [RetentionPolicy] and sends reminders.
 */
class AutoUpdater(
    private val repository: SubscriptionRepository,
    private val preferences: PreferencesManager,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later launches still run.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var loopJob: Job? = null

    /** Serializes retention-policy expiry checks. */
    private val expiryMutex = Mutex()

    /** Start the auto-update loop. Safe to call multiple times – won't start a duplicate. */
    fun start() {
        // Only a running loop blocks a restart; a finished or cancelled job is replaced by a new
        // one.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            // Initial delay
            delay(5_000)

            runUpdateCycle()
            checkExpiry()

            // Loop every 30 min
            while (isActive) {
                // 30 minutes is 1,800,000 ms; the first cycle runs after the 5 s start delay
                // instead.
                delay(30 * 60 * 1_000L)
                runUpdateCycle()
                checkExpiry()
            }
        }
    }

    /**
     * Runs one cycle of auto-updates, one subscription after another.
     */
    private suspend fun runUpdateCycle() {
        try {
            // This only gates refreshes; checkExpiry runs after this on every tick regardless.
            if (!preferences.autoUpdateEnabled.first()) return

            val intervalMinutes = preferences.autoUpdateIntervalMinutes.first()
            // For example, 60 minutes gives 3,600,000 ms.
            val intervalMs = intervalMinutes.toLong() * 60 * 1_000L

            val subscriptions = repository.getSubscriptionFlow().first()

            for (sub in subscriptions) {
                if (!sub.isEnabled) continue
                if (sub.isUpdateDue(intervalMs)) {
                    try {
                        // Each refresh has its own try so one failing subscription does not stop
                        // the rest of the cycle.
                        repository.refreshSubscription(sub.id, timeoutMs = 60_000L)
                        println("[AutoUpdater] Refreshed subscription: ${sub.displayName}")
                    } catch (e: Exception) {
                        System.err.println("[AutoUpdater] Failed to refresh ${sub.displayName}: ${e.message}")
                    }
                }

                // With auto-notifications on, premium configs also get an expiry check here.
                val autoNotifyOnRefresh = preferences.autoNotificationsEnabled.first()
                // checkExpiry repeats this on the same tick; the dedup records keep the second
                // pass from notifying again.
                if (autoNotifyOnRefresh && sub.premiumConfig?.resolveDirectConfig()?.isPremium == true) {
                    val noticeDays = preferences.subscriptionNoticeDays.first().toInt()
                    if (!maybeNotifyExpiry(sub)) {
                        sendExpiryNotice(sub.id, sub.displayName, sub.userInfo, noticeDays)
                    }
                }
            }
        } catch (e: Exception) {
            System.err.println("[AutoUpdater] Update cycle error: ${e.message}")
        }
    }

    /**
     * Iterates subscriptions and fires expiry reminders where due.
     *
     * Uses [RetentionPolicy] to decide *when* a reminder should fire and
     * [PreferencesManager.checkDedup] / [PreferencesManager.recordNotification]
     * for per-subscription deduplication.
     *
     * Only enabled subscriptions with premium settings are checked.
     */
    suspend fun checkExpiry() {
        try {
            if (!preferences.autoNotificationsEnabled.first()) return

            val noticeDays = preferences.subscriptionNoticeDays.first().toInt()
            val subscriptions = repository.getSubscriptionFlow().first()

            for (sub in subscriptions) {
                if (!sub.isEnabled) continue
                if (sub.premiumConfig?.resolveDirectConfig()?.isPremium != true) continue

                // Retention-policy check first.
                val expiryFired = maybeNotifyExpiry(sub)
                if (!expiryFired) {
                    // Fallback: timestamp-based check.
                    sendExpiryNotice(sub.id, sub.displayName, sub.userInfo, noticeDays)
                }
            }
        } catch (e: Exception) {
            System.err.println("[AutoUpdater] Expiry check error: ${e.message}")
        }
    }

    /**
     * Precise expiry check using [RetentionPolicy].
     * Returns false when no enabled retention policy applies, true otherwise.
     * Dedup + skip-if-pending-action are enforced by [PreferencesManager.checkDedup]
     * and [SubscriptionNotifier].
     */
    private suspend fun maybeNotifyExpiry(sub: Subscription): Boolean = expiryMutex.withLock {
        // The mutex makes the dedup read, publish and record one step, so concurrent callers
        // cannot both fire for the same key.
        val policy = sub.premiumConfig?.resolveDirectConfig()?.retentionPolicy
            ?: return@withLock false
        if (!policy.isEnabled) return@withLock false

        // Need the expiry timestamp from subscription profile info.
        val expiryTs = sub.userInfo?.expire ?: return@withLock true

        val nowMs = System.currentTimeMillis()
        if (!policy.shouldNotify(expiryTs, nowMs)) return@withLock true

        val dedupKey = RetentionPolicy.notificationKey(sub.id, expiryTs)
        if (!RetentionPolicy.isNotificationDue(
                preferences.checkDedup(dedupKey), nowMs
            )
        ) return@withLock true  // dedup hit – not firing again in the same period

        // Also skip if a notification action is already pending.
        val pending = SubscriptionNotifier.pending.value
        // Nothing is recorded when skipping, so the reminder is tried again on a later tick.
        if (pending != null) return@withLock true

        // A null here throws and is caught by the caller's outer catch, which ends that caller's
        // loop over subscriptions.
        val daysRemaining = policy.daysUntilExpiry(expiryTs, nowMs)!!
        val title = RetentionPolicy.formatTemplate(policy.title, sub.displayName, daysRemaining)
        val body = RetentionPolicy.formatTemplate(policy.body, sub.displayName, daysRemaining)
        SubscriptionNotifier.publish(
            PendingNotification(
                title = title,
                body = body,
                subscriptionId = policy.subscriptionId,
                subscriptionName = policy.subscriptionName,
            )
        )
        PlatformNotifier.showNotification(title, body)
        // Recorded only after showing, so a throw before this leaves the key free for the next
        // tick.
        preferences.recordNotification(dedupKey, nowMs)
        return@withLock true
    }

    /**
     * Fallback expiry notice using raw timestamp-based logic (no RetentionPolicy).
     * Used when [maybeNotifyExpiry] returns false.
     */
    private suspend fun sendExpiryNotice(
        subId: String, subName: String, info: SubscriptionUserInfo?, noticeDays: Int
    ) {
        val expire = info?.expire ?: return
        val nowMs = System.currentTimeMillis()
        // Seconds until expiry
        val daysLeft = expire - nowMs / 1_000L

        val title: String
        val body: String
        val priority: String
        val lastKey: String

        // Zero or negative seconds counts as expired; its key has no day count, so it repeats at
        // most once per 7 days.
        if (daysLeft <= 0L) {
            title = "Подписка истекла"
            body = "«$subName» истекла. Продлите подписку."
            priority = "critical"
            lastKey = "${subId}_expired"
        } else {
            // Rounds up partial days: 90,000 / 86,400 = 1.04, which becomes 2.
            val daysInt = Math.ceil(daysLeft / 86_400.0).toInt()
            if (daysInt > noticeDays) return
            // The day count is part of the key, so each new count has its own dedup record.
            lastKey = "${subId}_expiring_$daysInt"
            val daysStr = if (daysInt == 1) "остался 1 день"
            else "осталось $daysInt дн."
            title = "Подписка истекает"
            body = "«$subName»: $daysStr"
            priority = "normal"
        }

        val lastNotif = preferences.checkDedup(lastKey)
        if (lastNotif > 0) {
            // startOfDay uses the default time zone.
            val sameDay = startOfDay(lastNotif) == startOfDay(nowMs)
            if (sameDay) return
            // A key fires at most once per 7 days, even across different days.
            if ((nowMs - lastNotif) < 7L * 24 * 3_600 * 1_000) return
        }

        PlatformNotifier.showNotification(title, body, priority)
        preferences.recordNotification(lastKey, nowMs)
    }

    private fun startOfDay(epochMs: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = epochMs
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }
}

package llc.itdev.incy.service

import llc.itdev.incy.platform.PlatformNotifier

/** A notice the backend holds for this device; the link, its button text, image and timer are optional. */
data class NotificationEvent(
    val title: String,
    val body: String,
    val ctaUrl: String? = null,
    val ctaText: String? = null,
    val imageUrl: String? = null,
    val forceTimer: Int = 0,
)

/** Shows a pushed notice to the user (with its link, if any) and records it in the log. */
object NotificationTracker {
    private const val TAG = "NotificationTracker"

    fun track(event: NotificationEvent) {
        AppLogger.info(TAG, "notice shown: ${event.title}")
        PlatformNotifier.showNotification(event.title, listOfNotNull(event.body, event.ctaUrl).joinToString("\n"))
    }
}

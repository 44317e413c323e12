package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** An expiry reminder that waits in the window for the user to act on it. */
data class PendingNotification(
    val title: String,
    val body: String,
    val subscriptionId: String?,
    val subscriptionName: String?,
)

/**
 * Holds the one reminder the window shows; while it is pending, no other is published
 * ([AutoUpdater] checks [pending] first).
 */
object SubscriptionNotifier {
    private val pendingState = MutableStateFlow<PendingNotification?>(null)
    val pending: StateFlow<PendingNotification?> = pendingState.asStateFlow()

    fun publish(notification: PendingNotification) {
        pendingState.value = notification
    }

    /** The user closed the reminder. */
    fun dismiss() {
        pendingState.value = null
    }
}

package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * Traffic and expiry of a subscription, from the `subscription-userinfo` header
 * (`upload=…; download=…; total=…; expire=…`): bytes, and expire in epoch seconds.
 */
@Serializable
data class SubscriptionUserInfo(
    val upload: Long? = null,
    val download: Long? = null,
    val total: Long? = null,
    val expire: Long? = null,
) {
    companion object {
        /**
         * Pairs are split on ';' or ','; unknown keys and values that are not whole numbers are
         * skipped. Returns null when no known value was found.
         */
        fun parse(value: String): SubscriptionUserInfo? {
            val pairs = value.split(';', ',')
                .mapNotNull { part ->
                    val key = part.substringBefore('=', "").trim().lowercase()
                    val number = part.substringAfter('=', "").trim().toDoubleOrNull()?.toLong()
                    if (key.isEmpty() || number == null) null else key to number
                }
                .toMap()
            val info = SubscriptionUserInfo(
                upload = pairs["upload"],
                download = pairs["download"],
                total = pairs["total"],
                expire = pairs["expire"],
            )
            return info.takeIf { it != SubscriptionUserInfo() }
        }
    }
}

/*
 * Turns a flat array of 33 untyped values into a Subscriptions by casting each slot at a fixed
 * index to its constructor parameter type. The object holds no state, so a caller can read arity
 * and then call invoke repeatedly with values in constructor order. A wrong size, a null in a
 * non-null slot or a mismatched type makes invoke throw before the constructor runs.
 */
package llc.itdev.incy

import kotlin.jvm.functions.FunctionN

/**
 * This performs the same positional build as SubscriptionsFactory. Both must be changed together if
 * Subscriptions's parameters change.
 */
internal object SubscriptionsCopyFactory : FunctionN<Subscriptions> {
    /**
     * Has to equal both the require check and the 33 reads below, or a caller sizing its array by
     * arity would fail that check.
     */
    override val arity: Int
        get() = 33

    /**
     * Values are cast strictly by index. Each position must match the Subscriptions constructor
     * order.
     */
    override fun invoke(vararg args: Any?): Subscriptions {
        // Runs before any cast, so a short array fails here with IllegalArgumentException rather
        // than with an index error partway through the reads.
        require(args.size == 33) { "Expected 33 arguments" }
        val id = args[0] as String
        val name = args[1] as String
        val customName = args[2] as String?
        val profileName = args[3] as String?
        val routingProfileName = args[4] as String?
        val url = args[5] as String
        val hwid = args[6] as String?
        val isEnabled = (args[7] as Number).toLong()
        // Nullable numeric slots take only a boxed Long or null: an Int 5 fails the cast here,
        // whereas slot 7 accepts Int 1 and widens it to 1L.
        val lastUpdated = args[8] as Long?
        val updateInterval = args[9] as Long?
        val serversCount = (args[10] as Number).toLong()
        val supportURL = args[11] as String?
        val webPageURL = args[12] as String?
        val announceURL = args[13] as String?
        val announce = args[14] as String?
        val userInfoUpload = args[15] as Long?
        val userInfoDownload = args[16] as Long?
        val userInfoTotal = args[17] as Long?
        val userInfoExpire = args[18] as Long?
        val createdAt = (args[19] as Number).toLong()
        val orderIndex = (args[20] as Number).toLong()
        // Not widened like orderIndex above, so this slot also needs a boxed Long or null.
        val showOnHome = args[21] as Long?
        val importedViaCrypt1 = (args[22] as Number).toLong()
        val fallbackHostsCsv = args[23] as String
        val tunnelDns = args[24] as String?
        val tunnelMtu = args[25] as Long?
        val hideUrl = (args[26] as Number).toLong()
        // A Double in this slot is truncated by toLong, so 1.9 becomes 1.
        val hideCheck = (args[27] as Number).toLong()
        val bannerText = args[28] as String?
        val bannerButtonText = args[29] as String?
        val bannerButtonUrl = args[30] as String?
        val bannerBgColor = args[31] as String?
        val bannerButtonColor = args[32] as String?
        return Subscriptions(
            id,
            name,
            customName,
            profileName,
            routingProfileName,
            url,
            hwid,
            isEnabled,
            lastUpdated,
            updateInterval,
            serversCount,
            supportURL,
            webPageURL,
            announceURL,
            announce,
            userInfoUpload,
            userInfoDownload,
            userInfoTotal,
            userInfoExpire,
            createdAt,
            orderIndex,
            showOnHome,
            importedViaCrypt1,
            fallbackHostsCsv,
            tunnelDns,
            tunnelMtu,
            hideUrl,
            hideCheck,
            bannerText,
            bannerButtonText,
            bannerButtonUrl,
            bannerBgColor,
            bannerButtonColor,
        )
    }
}

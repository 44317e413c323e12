package llc.itdev.incy

import kotlin.jvm.functions.FunctionN

/**
 * Builds a [Subscriptions] from its 33 positional arguments.
 */
internal object SubscriptionsFactory : FunctionN<Subscriptions> {
    /**
     * This must stay equal to the number of values read in invoke and the number passed to
     * Subscriptions. A caller that checks arity before invoking would otherwise pass a mismatched
     * array.
     */
    override val arity: Int
        get() = 33

    /**
     * Arguments are read by position. Reordering the Subscriptions constructor parameters without
     * updating these indices would silently swap fields of the same type.
     */
    override fun invoke(vararg args: Any?): Subscriptions {
        // This fails fast with IllegalArgumentException on any other count, before any cast can
        // throw an out-of-bounds error part way through.
        require(args.size == 33) { "Expected 33 arguments" }
        // A non-null cast: a null here throws NullPointerException and a non-String throws
        // ClassCastException.
        val id = args[0] as String
        val name = args[1] as String
        // A nullable cast: null passes through, but a value of another type still throws
        // ClassCastException.
        val customName = args[2] as String?
        val profileName = args[3] as String?
        val routingProfileName = args[4] as String?
        val url = args[5] as String
        val hwid = args[6] as String?
        val isEnabled = (args[7] as Number).toLong()
        // This accepts only a boxed Long or null. An Int 5 throws ClassCastException here, unlike
        // the Number-based reads.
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
        // The same widening as the other Number reads applies, so Byte, Short, Int and Long are
        // all accepted for this field.
        val orderIndex = (args[20] as Number).toLong()
        val showOnHome = args[21] as Long?
        val importedViaCrypt1 = (args[22] as Number).toLong()
        // Only this position and 0, 1 and 5 among the strings are required non-null.
        val fallbackHostsCsv = args[23] as String
        val tunnelDns = args[24] as String?
        val tunnelMtu = args[25] as Long?
        val hideUrl = (args[26] as Number).toLong()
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

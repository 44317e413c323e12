package llc.itdev.incy

import kotlin.jvm.functions.FunctionN

/**
 * This performs the same positional build as SubscriptionsFactory. Both must be changed together if
 * Subscriptions's parameters change.
 */
internal object SubscriptionsCopyFactory : FunctionN<Subscriptions> {
    override val arity: Int
        get() = 33

    /**
     * Values are cast strictly by index. Each position must match the Subscriptions constructor
     * order.
     */
    override fun invoke(vararg args: Any?): Subscriptions {
        // Any count other than 33 is rejected with IllegalArgumentException before any cast is
        // attempted.
        require(args.size == 33) { "Expected 33 arguments" }
        val arg0 = args[0] as String
        val arg1 = args[1] as String
        // Null is allowed here. A non-String value still throws ClassCastException.
        val arg2 = args[2] as String?
        val arg3 = args[3] as String?
        val arg4 = args[4] as String?
        val arg5 = args[5] as String
        val arg6 = args[6] as String?
        val arg7 = (args[7] as Number).toLong()
        // A boxed Int is rejected here. Callers must pass a Long or null, not any Number.
        val arg8 = args[8] as Long?
        val arg9 = args[9] as Long?
        val arg10 = (args[10] as Number).toLong()
        val arg11 = args[11] as String?
        val arg12 = args[12] as String?
        val arg13 = args[13] as String?
        val arg14 = args[14] as String?
        val arg15 = args[15] as Long?
        val arg16 = args[16] as Long?
        val arg17 = args[17] as Long?
        val arg18 = args[18] as Long?
        val arg19 = (args[19] as Number).toLong()
        // Any Number is widened or truncated to Long. For example, 7 becomes 7L and 7.8 becomes
        // 7L. Null throws NullPointerException.
        val arg20 = (args[20] as Number).toLong()
        val arg21 = args[21] as Long?
        val arg22 = (args[22] as Number).toLong()
        // This is a required String. Null throws rather than being stored.
        val arg23 = args[23] as String
        val arg24 = args[24] as String?
        val arg25 = args[25] as Long?
        val arg26 = (args[26] as Number).toLong()
        val arg27 = (args[27] as Number).toLong()
        val arg28 = args[28] as String?
        val arg29 = args[29] as String?
        val arg30 = args[30] as String?
        val arg31 = args[31] as String?
        val arg32 = args[32] as String?
        return Subscriptions(
            arg0,
            arg1,
            arg2,
            arg3,
            arg4,
            arg5,
            arg6,
            arg7,
            arg8,
            arg9,
            arg10,
            arg11,
            arg12,
            arg13,
            arg14,
            arg15,
            arg16,
            arg17,
            arg18,
            arg19,
            arg20,
            arg21,
            arg22,
            arg23,
            arg24,
            arg25,
            arg26,
            arg27,
            arg28,
            arg29,
            arg30,
            arg31,
            arg32,
        )
    }
}

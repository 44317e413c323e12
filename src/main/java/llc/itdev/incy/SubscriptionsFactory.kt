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
        val arg0 = args[0] as String
        val arg1 = args[1] as String
        // A nullable cast: null passes through, but a value of another type still throws
        // ClassCastException.
        val arg2 = args[2] as String?
        val arg3 = args[3] as String?
        val arg4 = args[4] as String?
        val arg5 = args[5] as String
        val arg6 = args[6] as String?
        val arg7 = (args[7] as Number).toLong()
        // This accepts only a boxed Long or null. An Int 5 throws ClassCastException here, unlike
        // the Number-based reads.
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
        // The same widening as the other Number reads applies, so Byte, Short, Int and Long are
        // all accepted for this field.
        val arg20 = (args[20] as Number).toLong()
        val arg21 = args[21] as Long?
        val arg22 = (args[22] as Number).toLong()
        // Only this position and 0, 1 and 5 among the strings are required non-null.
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

/*
 * Reads the tunnel interface's byte counters through iphlpapi via JNA. The tunnel's alias
 * (CoreController.TUN_DEVICE) is first converted to a LUID. That LUID is copied into the start of
 * a MibIfRow2, which GetIfEntry2 then fills in. readTunnelOctets returns null rather than throwing
 * on every failure path, including when the library could not be loaded.
 */
package llc.itdev.incy.service

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.win32.W32APIOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import llc.itdev.incy.platform.CoreController

/** Нативный сбор счётчиков трафика на Windows поверх **iphlpapi.dll** через JNA. */
public object WindowsNetStats {

    //region Types
    public class NetLuid : Structure() {
        @JvmField
        public var value: Long = 0L
        override fun getFieldOrder(): List<String> = listOf("value")
    }

    /**
     * JNA lays out fields in getFieldOrder order, so each counter's offset is 1208 bytes plus 8
     * per preceding Long. Resizing the prefix or reordering the list shifts every counter read.
     */
    public class MibIfRow2 : Structure() {
        /** Байты строки до счётчиков; первые 8 байт — LUID интерфейса. */
        @JvmField
        public var prefix: ByteArray = ByteArray(1208)
        @JvmField
        public var inOctets: Long = 0L
        @JvmField
        public var inUcastPkts: Long = 0L
        @JvmField
        public var inNUcastPkts: Long = 0L
        @JvmField
        public var inDiscards: Long = 0L
        @JvmField
        public var inErrors: Long = 0L
        @JvmField
        public var inUnknownProtos: Long = 0L
        @JvmField
        public var inUcastOctets: Long = 0L
        @JvmField
        public var inMulticastOctets: Long = 0L
        @JvmField
        public var inBroadcastOctets: Long = 0L
        @JvmField
        public var outOctets: Long = 0L
        @JvmField
        public var outUcastPkts: Long = 0L
        @JvmField
        public var outNUcastPkts: Long = 0L
        @JvmField
        public var outDiscards: Long = 0L
        @JvmField
        public var outErrors: Long = 0L
        @JvmField
        public var outUcastOctets: Long = 0L
        @JvmField
        public var outMulticastOctets: Long = 0L
        @JvmField
        public var outBroadcastOctets: Long = 0L
        @JvmField
        public var outQLen: Long = 0L
        override fun getFieldOrder(): List<String> = listOf(
            "prefix", "inOctets", "inUcastPkts", "inNUcastPkts",
            "inDiscards", "inErrors", "inUnknownProtos", "inUcastOctets",
            "inMulticastOctets", "inBroadcastOctets",
            "outOctets", "outUcastPkts", "outNUcastPkts",
            "outDiscards", "outErrors", "outUcastOctets",
            "outMulticastOctets", "outBroadcastOctets", "outQLen",
        )
    }
    //endregion

    //region Interop
    private interface IpHlpApi : Library {
        companion object ApiHolder {
            /**
             * This runs once, on first access to IpHlpApi. Any Throwable during loading leaves api
             * null for the life of the process.
             */
            val api: IpHlpApi? = try {
                Native.load("iphlpapi", IpHlpApi::class.java, W32APIOptions.UNICODE_OPTIONS)
            } catch (_: Throwable) { null }
        }
        /**
         * Both calls return a status code, and readTunnelOctets treats anything other than 0 as
         * failure.
         */
        fun ConvertInterfaceAliasToLuid(alias: WString, luid: NetLuid): Int
        fun GetIfEntry2(row: MibIfRow2): Int
    }
    //endregion

    //region API
    /**
     * Возвращает пару байтовых счётчиков туннеля.
     * @return (txBytes исходящий, rxBytes входящий) или **null** при любой ошибке
     */
    public fun readTunnelOctets(): Pair<Long, Long>? {
        val api = IpHlpApi.api ?: return null
        return try {
            val luid = NetLuid()
            // An alias that does not resolve, for example when the tunnel is not up, yields null.
            if (api.ConvertInterfaceAliasToLuid(WString(CoreController.TUN_DEVICE), luid) != 0) return null

            val row = MibIfRow2()
            // The LUID goes into the first 8 prefix bytes in little-endian order. For example, a
            // value of 1 becomes bytes 01 00 00 00 00 00 00 00.
            val prefix = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(luid.value).array()
            System.arraycopy(prefix, 0, row.prefix, 0, 8)
            if (api.GetIfEntry2(row) != 0) return null

            // The pair is ordered outgoing first, then incoming, which is the reverse of the
            // struct's field order.
            Pair(row.outOctets, row.inOctets)
        } catch (_: Throwable) { null }
    }
    //endregion
}

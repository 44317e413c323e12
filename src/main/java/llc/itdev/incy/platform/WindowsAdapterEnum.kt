package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.IPHlpAPI
import com.sun.jna.ptr.PointerByReference

/**
 * Network adapters of this Windows machine, read from the interface table of iphlpapi
 * (GetIfTable2). Every call returns null when the table cannot be read, such as off Windows.
 */
object WindowsAdapterEnum {

    /** One adapter: its interface GUID in braces, interface index and alias (the name netsh shows). */
    data class Adapter(val guid: String, val ifIndex: Int, val name: String)

    private class Row(val adapter: Adapter, val hardware: Boolean, val up: Boolean)

    private interface IfTableApi : Library {
        fun GetIfTable2(table: PointerByReference): Int
        fun FreeMibTable(memory: Pointer)
    }

    private val api: IfTableApi? by lazy {
        try {
            Native.load("iphlpapi", IfTableApi::class.java)
        } catch (_: Throwable) { null }
    }

    fun list(): List<Adapter>? = rows()?.map { it.adapter }

    /** Hardware adapters that are up; software ones (loopback, tunnels, virtual switches) are left out. */
    fun listPhysicalUp(): List<Adapter>? = rows()?.filter { it.hardware && it.up }?.map { it.adapter }

    fun ifIndexOf(name: String): Int? = list()?.firstOrNull { it.name.equals(name, ignoreCase = true) }?.ifIndex

    fun listNames(): List<String>? = list()?.map { it.name }

    private fun rows(): List<Row>? {
        val library = api ?: return null
        return try {
            val table = PointerByReference()
            if (library.GetIfTable2(table) != 0) return null
            try {
                val base = table.value
                // MIB_IF_TABLE2 is a ULONG count, then the rows at the 8-byte alignment of their
                // 64-bit counters.
                val count = base.getInt(0)
                var offset = 8L
                List(count) {
                    val row = Structure.newInstance(IPHlpAPI.MIB_IF_ROW2::class.java, base.share(offset))
                    row.read()
                    offset += row.size()
                    Row(
                        Adapter(row.InterfaceGuid.toGuidString(), row.InterfaceIndex, Native.toString(row.Alias)),
                        // Bit 0 of the flags is HardwareInterface; operational status 1 is up.
                        hardware = row.InterfaceAndOperStatusFlags.toInt() and 1 != 0,
                        up = row.OperStatus == 1,
                    )
                }
            } finally {
                library.FreeMibTable(table.value)
            }
        } catch (_: Throwable) { null }
    }
}

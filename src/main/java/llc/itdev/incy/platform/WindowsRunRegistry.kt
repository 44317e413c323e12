/*
 * Reads, writes and deletes one string value under a key in HKEY_CURRENT_USER, by default the Run
 * key with the value name INCY, by calling advapi32 through JNA. Each public operation goes
 * through withKey, which opens or creates the key, runs one value action and closes the handle
 * even if the action throws. A missing key or value counts as absent; any other nonzero status
 * becomes an IllegalStateException from checkResult.
 */
package llc.itdev.incy.platform

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary

class WindowsRunRegistry(
    private val subKey: String = "Software\\Microsoft\\Windows\\CurrentVersion\\Run",
    private val name: String = "INCY"
) : ValueStore {
    private interface RegistryApi : StdCallLibrary {
        fun RegOpenKeyExW(key: Pointer, subKey: WString, options: Int, access: Int, result: PointerByReference): Int
        fun RegCreateKeyExW(key: Pointer, subKey: WString, reserved: Int, keyClass: Pointer?, options: Int, access: Int, attributes: Pointer?, result: PointerByReference, disposition: IntByReference?): Int
        fun RegQueryValueExW(key: Pointer, name: WString, reserved: Pointer?, type: IntByReference, data: ByteArray?, size: IntByReference): Int
        fun RegSetValueExW(key: Pointer, name: WString, reserved: Int, type: Int, data: ByteArray, size: Int): Int
        fun RegDeleteValueW(key: Pointer, name: WString): Int
        fun RegCloseKey(key: Pointer): Int
    }

    /**
     * Loaded lazily, so constructing the object never touches the native library; a load failure
     * surfaces on the first registry call.
     */
    private val api by lazy {
        try {
            Native.load("advapi32", RegistryApi::class.java)
        } catch (cause: LinkageError) {
            throw IllegalStateException("Cannot load Windows registry API", cause)
        }
    }

    // HKEY_CURRENT_USER
    private val currentUser = Pointer.createConstant(-2147483647L)

    override fun read(): String? = withKey(create = false, access = 1) { readValue(it) }

    override fun write(value: String) {
        withKey(create = true, access = 2) { writeValue(value, it) }
    }

    override fun delete() {
        withKey(create = false, access = 2) { deleteValue(it) }
    }

    /**
     * Only the open path tolerates status 2 (not found), returning null before any handle exists;
     * the create path makes the key if absent.
     */
    private fun <T> withKey(create: Boolean, access: Int, action: (Pointer) -> T): T? {
        val result = PointerByReference()
        val status = if (create) {
            api.RegCreateKeyExW(currentUser, WString(subKey), 0, null, 0, access, null, result, null)
        } else {
            api.RegOpenKeyExW(currentUser, WString(subKey), 0, access, result)
        }
        if (!create && status == 2) return null
        checkResult(status)
        return try {
            action(result.value)
        } finally {
            api.RegCloseKey(result.value)
        }
    }

    private fun readValue(key: Pointer): String? {
        val type = IntByReference()
        val size = IntByReference()
        // The first query passes a null buffer only to learn the type and byte size; only REG_SZ
        // (type 1) is read, and the size is capped before allocating.
        val firstStatus = api.RegQueryValueExW(key, WString(name), null, type, null, size)
        if (firstStatus == 2) return null
        checkResult(firstStatus)
        if (type.value != 1) return null
        val byteCount = size.value
        check(byteCount in 0..65_536) { "Invalid INCY startup registry value size" }
        val data = ByteArray(size.value)
        checkResult(api.RegQueryValueExW(key, WString(name), null, type, data, size))
        // Rechecked because the value can change between the two queries.
        check(type.value == 1 && size.value in 0..data.size) { "INCY startup value changed while reading" }
        return String(data, 0, size.value, Charsets.UTF_16LE).trimEnd('\u0000')
    }

    private fun writeValue(value: String, key: Pointer) {
        // The NUL terminator is written explicitly and counted in bytes, so "ab" becomes 6 bytes.
        val data = "$value\u0000".toByteArray(Charsets.UTF_16LE)
        checkResult(api.RegSetValueExW(key, WString(name), 0, 1, data, data.size))
    }

    private fun deleteValue(key: Pointer) {
        val status = api.RegDeleteValueW(key, WString(name))
        // Deleting an already missing value is not an error.
        if (status != 2) checkResult(status)
    }

    private fun checkResult(status: Int) = check(status == 0) { "Windows registry error $status (INCY autostart)" }
}

package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Crypt32Util

/**
 * Windows calls made straight through JNA: DPAPI (current user) for the secret store, and the
 * WinINet notice that the proxy settings changed. Off Windows, or when a call fails, they return
 * null / false, so callers keep their own fallbacks.
 */
object WindowsNative {

    private const val INTERNET_OPTION_REFRESH = 37
    private const val INTERNET_OPTION_SETTINGS_CHANGED = 39

    fun dpapiProtect(data: ByteArray): ByteArray? {
        if (!PlatformInfo.isWindows) return null
        return try { Crypt32Util.cryptProtectData(data) } catch (_: Throwable) { null }
    }

    fun dpapiUnprotect(data: ByteArray): ByteArray? {
        if (!PlatformInfo.isWindows) return null
        return try { Crypt32Util.cryptUnprotectData(data) } catch (_: Throwable) { null }
    }

    /** Tells WinINet, and through it every running program, to re-read the proxy settings. */
    fun notifyProxyChanged(): Boolean {
        if (!PlatformInfo.isWindows) return false
        return try {
            WinInet.INSTANCE.InternetSetOptionW(null, INTERNET_OPTION_SETTINGS_CHANGED, null, 0) &&
                WinInet.INSTANCE.InternetSetOptionW(null, INTERNET_OPTION_REFRESH, null, 0)
        } catch (_: Throwable) {
            false
        }
    }

    private interface WinInet : Library {
        companion object {
            val INSTANCE: WinInet = Native.load("wininet", WinInet::class.java)
        }

        fun InternetSetOptionW(hInternet: Pointer?, option: Int, buffer: Pointer?, length: Int): Boolean
    }
}

/*
 * Declares the JNA binding to the native core, where each method is looked up by its exact name as
 * a C export. The exports group into memory tuning, geo-data and cache setup, Xray, tun2socks, a
 * combined VPN start, SSTP, OpenConnect, AmneziaWG, config pinging and version queries. JNA turns
 * each Kotlin String argument into a NUL-terminated C string for the length of the call.
 */
package llc.itdev.incy.core

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference

/**
 * The C exports of the native core (libincycore) that IncyCore calls. Strings come back as
 * malloc'ed C strings (NULL meaning success or no value), which IncyCore copies and frees; the
 * "IsRunning" and "Exists" calls return 1 for true.
 */
internal interface IncycoreLib : Library {
    fun IncycoreInitMemory()
    /**
     * Kotlin Long maps to a 64-bit C integer, so the byte limit is not narrowed on the way in.
     */
    fun IncycoreMemorySetLimit(bytes: Long)
    fun IncycoreMemorySetGCPercent(percent: Int)
    fun IncycoreReleaseMemory()

    fun IncycoreSetAssetsPath(path: String)
    /**
     * JNA hands back a NULL return as a Kotlin null, so a null result here is the no-error case.
     */
    fun IncycoreCutGeoData(datDir: String, dstDir: String, cutCodeJSON: String): Pointer?
    fun IncycoreMphCacheBuild(configJSON: String, assetsPath: String, outputPath: String): Pointer?
    fun IncycoreMphCacheExists(cachePath: String): Int
    fun IncycoreSetMphCachePath(cachePath: String)

    fun IncycoreXrayStart(configJSON: String): Pointer?
    fun IncycoreXrayStop(): Pointer?
    fun IncycoreXrayIsRunning(): Int

    /**
     * tunFd is passed as a plain C int holding the number of an already open descriptor; JNA does
     * not open or close it.
     */
    fun IncycoreTun2SocksStart(tunFd: Int, configYAML: String): Pointer?
    fun IncycoreTun2SocksStop(): Pointer?
    fun IncycoreTun2SocksIsRunning(): Int

    fun IncycoreStartVPN(xrayConfig: String, tunFd: Int, tun2socksConfig: String): Pointer?
    fun IncycoreStopVPN(): Pointer?

    fun IncycoreGetStats(txPackets: LongByReference, txBytes: LongByReference, rxPackets: LongByReference, rxBytes: LongByReference)

    fun IncycoreSSTPStart(tunFd: Int, config: String): Pointer?
    fun IncycoreSSTPStop(): Pointer?
    fun IncycoreSSTPIsRunning(): Int
    /**
     * The LongByReference arguments are out-parameters. The caller allocates them, native code
     * writes through the pointers, and the caller reads the values with getValue after the call.
     */
    fun IncycoreSSTPGetStats(tx: LongByReference, rx: LongByReference)
    fun IncycoreSSTPLastError(): Pointer?

    fun IncycoreOpenConnectStart(tunFd: Int, config: String): Pointer?
    fun IncycoreOpenConnectStartWithToken(tunFd: Int, config: String, token: String): Pointer?
    fun IncycoreOpenConnectStop(): Pointer?
    fun IncycoreOpenConnectIsRunning(): Int
    fun IncycoreOpenConnectGetStats(tx: LongByReference, rx: LongByReference)
    fun IncycoreOpenConnectLastError(): Pointer?
    fun IncycoreOpenConnectBeginAuth(config: String): Pointer?
    fun IncycoreOpenConnectSubmitAuth(sessionID: String, answers: String): Pointer?
    fun IncycoreOpenConnectCancelAuth(sessionID: String)

    fun IncycoreAmneziaWGStart(tunFd: Int, config: String): Pointer?
    fun IncycoreAmneziaWGStop(): Pointer?
    fun IncycoreAmneziaWGIsRunning(): Int
    /**
     * Three out-values are filled here, with port as the third alongside the two counters.
     */
    fun IncycoreAmneziaWGGetStats(tx: LongByReference, rx: LongByReference, port: LongByReference)

    fun IncycorePingConfigs(configsJSON: String, timeout: Int, testURL: String): Pointer?

    fun IncycoreVersion(): Pointer?
    fun IncycoreXrayVersion(): Pointer?
}

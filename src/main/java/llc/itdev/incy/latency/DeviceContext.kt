package llc.itdev.incy.latency

import llc.itdev.incy.service.PremiumManager
import org.koin.mp.KoinPlatform

/** The device the program runs on. */
object DeviceContext {
    /** The program's PremiumManager; without one (e.g. in a test) an own one reads the same stored id. */
    private val premiumManager: PremiumManager by lazy {
        KoinPlatform.getKoinOrNull()?.getOrNull<PremiumManager>() ?: PremiumManager()
    }

    /** The stable device id, the same one the premium backend knows the device by. */
    fun hwid(): String = premiumManager.hwid
}

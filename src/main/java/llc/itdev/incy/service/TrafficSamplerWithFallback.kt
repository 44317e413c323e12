package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.TrafficStats

/**
 * Per-second traffic sampler. In TUN mode it reads the TUN counters and falls
 * back to the Xray stats API when they are unavailable; in other modes it reads
 * the Xray stats API. Runs while the scope is active and the connection is
 * CONNECTED.
 *
 * While a previous counter value is still 0 the matching delta is reported as 0,
 * so the first sample never reports a cumulative counter as a speed.
 */
internal class TrafficSamplerWithFallback(private val scope: CoroutineScope) {
    /**
     * Previous cumulative counters from the last sample that had counters; both start at 0.
     */
    private var prevTx = 0L
    private var prevRx = 0L

    suspend fun run() {
        while (scope.isActive && VpnController.connectionStateMutable.value == ConnectionState.CONNECTED) {
            // The first sample comes one second after the connection reaches CONNECTED; the loop
            // ends at the next check once the state changes.
            delay(1000)

            // Skip this tick when no counters are available.
            val (curTx, curRx) =
                (if (VpnController.connectionMode == ConnectionMode.TUN) VpnController.readTunCounters() else null)
                    ?: VpnController.getXrayStats()
                    ?: continue

            // A counter that reads 0 is treated as unset, so the next sample also reports 0 rather
            // than the whole count; a counter that drops, for example after a reset, yields a
            // negative delta.
            val speedOut = if (prevTx > 0) curTx - prevTx else 0L
            val speedIn = if (prevRx > 0) curRx - prevRx else 0L
            prevTx = curTx
            prevRx = curRx

            val stats = TrafficStats(
                upload = speedOut,
                download = speedIn,
                cumulativeUpload = curTx,
                cumulativeDownload = curRx,
                durationSeconds = VpnController.elapsedSecondsMutable.value
            )
            VpnController.trafficStatsMutable.value = stats
        }
    }

}

package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.TrafficStats

/**
 * Per-second traffic sampler that reads cumulative counters from
 * [ConnectionHelper]. Runs while the scope is active and the connection is
 * CONNECTED.
 */
internal class TrafficSampler(private val scope: CoroutineScope) {
    /**
     * Both start at 0, so the first tick reports zero speed.
     */
    private var prevUp = 0L
    private var prevDown = 0L

    suspend fun run() {
        // Leaving CONNECTED ends the loop, and the previous values are kept only for the life of
        // this instance.
        while (scope.isActive && VpnController.connectionStateMutable.value == ConnectionState.CONNECTED) {
            delay(1000)
            val (curUp, curDown) = ConnectionHelper.readCounters()
            // Speeds are bytes per tick: cumulative 5000 then 7000 one second later reports 2000.
            val speedUp = if (prevUp > 0) curUp - prevUp else 0L
            val speedDown = if (prevDown > 0) curDown - prevDown else 0L
            prevUp = curUp
            prevDown = curDown

            // upload/download are per-second deltas; the cumulative fields carry
            // the raw counter values.
            VpnController.trafficStatsMutable.value = TrafficStats(
                upload = speedUp,
                download = speedDown,
                cumulativeUpload = curUp,
                cumulativeDownload = curDown,
                durationSeconds = VpnController.elapsedSecondsMutable.value
            )
        }
    }
}

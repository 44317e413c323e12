/*
 * Drives SessionTimeCollector through VpnController's shared connection flows, then reads the
 * results through a StatsViewModel on the same preferences file. Each CONNECTED-then-DISCONNECTED
 * pass should record one session timed from connectedAt. The view model derives today's, the
 * week's and the longest totals, the streak and seven daily bars. clearToday resets today's
 * figures while the total session count stays.
 */
package llc.itdev.incy.importer

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import llc.itdev.incy.SessionTimeCollector
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.service.VpnController

class SessionStatsTest {
    @Test
    fun `two connections show in today's time and sessions, and clear today empties them`() = runBlocking {
        // A temp path deleted first, so PreferencesManager starts with no stored file.
        val prefs = PreferencesManager(File.createTempFile("prefs", ".json").apply { delete(); deleteOnExit() })
        // UNDISPATCHED subscribes the collector at once on runBlocking's single thread; a default
        // launch would not run until the loop first yields.
        val recorder = launch(start = CoroutineStart.UNDISPATCHED) {
            VpnController.connectionState.collect(SessionTimeCollector(prefs))
        }
        // Connections of 90 s and 30 s: each came up that long before it ends.
        for (seconds in listOf(90L, 30L)) {
            VpnController.connectionState.value = ConnectionState.CONNECTED
            VpnController.connectedAt.value = System.currentTimeMillis() - seconds * 1000
            // StateFlow conflates values, so this yield lets the collector see CONNECTED before it
            // is overwritten.
            yield()
            VpnController.connectionState.value = ConnectionState.DISCONNECTED
            yield()
        }
        // The collection never ends by itself, so it is cancelled for runBlocking to return.
        recorder.cancel()

        val vm = StatsViewModel(prefs)
        // Waits for the first state showing both sessions, failing after 5 s.
        val recorded = withTimeout(5000) { vm.uiState.first { it.sessionCount == 2L } }
        // 90 s + 30 s gives 120 000 ms, plus however long the test took to run, hence the upper
        // bound of 125 000.
        assertTrue(recorded.todayMillis in 120_000L..125_000L, "today: ${recorded.todayMillis}")
        assertEquals(recorded.todayMillis, recorded.weekMillis)
        // Truncated to whole seconds, the longest session is the 90 s one.
        assertEquals(90_000L, recorded.longestSessionMillis / 1000 * 1000)
        assertEquals(1, recorded.streakDays)
        // Seven day bars, today last: its bar holds today's time, the week's largest.
        val bars = withTimeout(5000) { vm.uiState.first { state -> state.weekBars.any { it.value > 0 } } }.weekBars
        assertEquals(List(6) { 0L } + recorded.todayMillis, bars.map { it.value })
        // Every bar carries the same max, the week's largest day value.
        assertEquals(List(7) { recorded.todayMillis }, bars.map { it.max })

        vm.clearToday()
        val cleared = withTimeout(5000) { vm.uiState.first { it.sessionCount == 0L } }
        assertEquals(0L, cleared.todayMillis)
        // totalSessions still counts both sessions after today is cleared.
        assertEquals(2L, cleared.totalSessions)
    }
}

/*
 * Tests the usage statistics of PreferencesManager under a fixed UTC clock set to Wednesday 16
 * December at 10:00. Three recorded sessions are summed by day, by week starting Monday and by
 * month. One session crosses midnight and is split between two days. A second manager reading the
 * same file must report the same today, so records persist. clearToday and then clearWeek should
 * lower the period totals and the streak, while the longest session and the total session count
 * stay unchanged.
 */
package llc.itdev.incy.data.local

import java.io.File
import java.time.Clock
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class StatsRulesTest {
    /**
     * Converts a December 2026 day and time, read as UTC, to epoch milliseconds, the form
     * recordSession and the fixed clock take.
     */
    private fun at(day: Int, hour: Int, minute: Int = 0) =
        LocalDateTime.of(2026, 12, day, hour, minute).toInstant(ZoneOffset.UTC).toEpochMilli()

    private val minute = 60_000L

    @Test
    fun `time is split at midnight and counted by day, week from Monday and month`() = runBlocking {
        val file = File.createTempFile("prefs", ".json").apply { delete(); deleteOnExit() }
        // Wednesday 16 December; the week began on Monday the 14th.
        val clock = Clock.fixed(java.time.Instant.ofEpochMilli(at(16, 10)), ZoneOffset.UTC)
        // The clock is set before any session is recorded, so "today" is the 16th for every figure
        // below.
        val prefs = PreferencesManager(file).apply { statsClock = clock }
        prefs.recordSession(at(13, 20), at(13, 21))             // Sunday, last week: 60 min
        prefs.recordSession(at(15, 23, 30), at(16, 0, 30))      // Tuesday into Wednesday: 30 + 30 min
        prefs.recordSession(at(16, 8), at(16, 8, 20))           // Wednesday: 20 min

        // The last two assertions expect 60 minutes and 3 sessions after every clear, so clearing
        // never touches the longest session or the all-time count.
        suspend fun check(today: Long, sessions: Long, week: Long, month: Long, streak: Int, bars: List<Long>) {
            assertEquals(today * minute, prefs.todayMillisFlow().first(), "today")
            // The last seven days, Thursday the 10th first and today last.
            assertEquals(bars.map { it * minute }, prefs.lastSevenDaysFlow().first().map { it.second }, "days")
            assertEquals(sessions, prefs.sessionCountFlow().first(), "sessions today")
            assertEquals(week * minute, prefs.weekMillisFlow().first(), "week")
            assertEquals(month * minute, prefs.monthMillisFlow().first(), "month")
            assertEquals(streak, prefs.streakDaysFlow().first(), "streak")
            assertEquals(60 * minute, prefs.longestSessionFlow().first())
            assertEquals(3L, prefs.totalSessionsFlow().first())
        }
        // Today is 30 + 20 = 50 minutes from two sessions. The week from Monday the 14th is 30 +
        // 50 = 80, and the month is 60 + 30 + 50 = 140. The streak is 2 because the 15th and 16th
        // both have time. The bars run from Thursday the 10th, so Sunday the 13th is at index 3
        // with 60 minutes.
        check(today = 50, sessions = 2, week = 80, month = 140, streak = 2, bars = listOf(0, 0, 0, 60, 0, 30, 50))
        // A new manager built on the same file reads the same 50 minutes, so the recorded time was
        // written to the file.
        assertEquals(50 * minute, PreferencesManager(file).apply { statsClock = clock }.todayMillisFlow().first())
        prefs.clearToday()
        // A today without time yet keeps yesterday's streak.
        check(today = 0, sessions = 0, week = 30, month = 90, streak = 1, bars = listOf(0, 0, 0, 60, 0, 30, 0))
        prefs.clearWeek()
        // Clearing the week also removes Tuesday. The month keeps only Sunday's 60 minutes,
        // because Sunday falls before Monday the 14th. No recent day has time, so the streak drops
        // to 0.
        check(today = 0, sessions = 0, week = 0, month = 60, streak = 0, bars = listOf(0, 0, 0, 60, 0, 0, 0))
    }
}

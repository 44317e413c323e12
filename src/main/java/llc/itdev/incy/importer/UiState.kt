package llc.itdev.incy.importer

/** What the Stats screen shows: connected time per period, the streak and the session counts. */
data class UiState(
    val todayMillis: Long = 0L,
    val weekMillis: Long = 0L,
    val monthMillis: Long = 0L,
    val streakDays: Int = 0,
    /** Sessions that ended today. */
    val sessionCount: Long = 0L,
    val longestSessionMillis: Long = 0L,
    /** Sessions ever recorded. */
    val totalSessions: Long = 0L,
    val weekBars: List<WeekBar> = emptyList(),
    val label: String? = null,
    val goalMillis: Long? = null
)

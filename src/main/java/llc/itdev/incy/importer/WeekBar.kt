package llc.itdev.incy.importer

/** One day's bar of the week chart: its short name, its value and the largest value of the week. */
data class WeekBar(
    val day: String,
    val value: Long,
    val max: Long
)

package llc.itdev.incy.domain.model

/** One traffic sample: bytes per second up and down, the counters since connect, and the time connected. */
data class TrafficStats(
    val upload: Long = 0,
    val download: Long = 0,
    val cumulativeUpload: Long = 0,
    val cumulativeDownload: Long = 0,
    val durationSeconds: Long? = null,
)

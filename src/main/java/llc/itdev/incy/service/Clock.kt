package llc.itdev.incy.service

/** Stamps log entries with the time and level, then hands them to [AppLogger]. */
object Clock {
    enum class LogLevel(val letter: String) { DEBUG("D"), INFO("I"), WARNING("W"), ERROR("E") }

    /** The wall clock the log reads. */
    object Source {
        fun seconds(): Long? = System.currentTimeMillis() / 1000L
    }

    fun source(): Source = Source

    fun write(level: LogLevel, message: String, origin: String) {
        AppLogger.writeLine("${LogFileWriter.stamp(System.currentTimeMillis())} ${level.letter}/$origin $message")
    }
}

package llc.itdev.incy.service

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Locale
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.PlatformInfo

/**
 * Логгер приложения: записи уровней D/I/W/E, а на macOS/Linux — перенос строк
 * лога xray из файла и обрезка этого файла после 8 МБ.
 */
public object AppLogger {
    public val instance: AppLogger get() = this

    /**
     * SimpleDateFormat is not thread-safe; any use must stay under the lock.
     */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Volatile
    private var maintenanceRunning: Boolean = false

    /** Общий лок для работы с файлом лога и буфером. */
    private val lock = Any()

    private val logFile = File("/var/tmp/incy-xray/xray.log")
    private val logBuffer = LogBuffer(logFile = logFile)

    /** true на macOS/Linux, где логи xray попадают в файл через root-хелпер. */
    private fun isSupportedPlatform(): Boolean = PlatformInfo.isMac || PlatformInfo.isLinux

    /**
     * Записать строку в лог, перед этим перенеся накопившиеся строки хелпера.
     *
     * @param message Текст события к записи в лог
     */
    public fun writeLine(message: String) {
        synchronized(lock) {
            if (isSupportedPlatform()) {
                // Один проход вычитывания на каждые 64 КБ файла (файл учитывается не больше 8 МБ).
                val iterations = 1 + (logFile.length().coerceAtMost(8388608L) / 65536L).toInt()
                repeat(iterations) {
                    // A failed pass is swallowed so the caller's own line is still written below.
                    try {
                        logBuffer.drain().forEach { LogFileWriter.log("CORE/HELPER", it) }
                    } catch (t: Throwable) {
                        // Ошибки вычитывания игнорируются.
                    }
                }
            }
            // Written after draining so helper lines already in the file appear before this
            // message.
            LogFileWriter.write(message)
        }
    }

    /** Очистить файл лога и буфер. */
    public fun clearLog() {
        synchronized(lock) {
            // Truncates in place rather than deleting, so the file path stays valid for the helper
            // writing to it; before the helper's first start there is no file to truncate.
            if (logFile.exists()) logFile.writeText("")
            // The buffer is cleared together with the file so it does not keep state from the
            // truncated content.
            logBuffer.clear()
        }
    }

    /** Начать сессию лога и запустить фоновый поток обслуживания. */
    public fun startLogging() {
        LogFileWriter.setCacheDir(AppPaths.cacheDir)
        info("AppLogger", "--- Log session started ---")
        // The flag check and set are not atomic; two concurrent calls could both start a loop
        // thread.
        if (!maintenanceRunning) {
            maintenanceRunning = true
            Thread(::maintenanceLoop, "incy-log-maintenance").apply {
                // Daemon, so this loop never keeps the process alive on exit.
                isDaemon = true
                start()
            }
        }
    }

    /**
     * Запись уровня D.
     *
     * @param tag Тег компонента-источника
     * @param message Текст события к записи в лог
     */
    public fun debug(tag: String, message: String): Unit = log("D", tag, message)

    /**
     * Запись уровня I.
     *
     * @param tag Тег компонента-источника
     * @param message Текст события к записи в лог
     */
    public fun info(tag: String, message: String): Unit = log("I", tag, message)

    /**
     * Запись уровня W.
     *
     * @param tag Тег компонента-источника
     * @param message Текст события к записи в лог
     */
    public fun warn(tag: String, message: String): Unit = log("W", tag, message)

    /**
     * Запись уровня E.
     *
     * @param tag Тег компонента-источника
     * @param message Текст события к записи в лог
     */
    public fun error(tag: String, message: String): Unit = log("E", tag, message)

    /**
     * Запись уровня E с текстом исключения.
     *
     * @param tag Тег компонента-источника
     * @param message Текст события к записи в лог
     * @param cause Исключение, причина ошибки
     */
    public fun errorWithCause(tag: String, message: String, cause: Throwable) {
        // Only the cause's message is kept, so a cause with a null message logs as "null".
        log("E", tag, "$message: ${cause.message}")
    }

    // region Internals

    /**
     * Внутренняя базовая реализация всех уровневых записей.
     *
     * @param level Уровень критичности записи (`D`/`I`/`W`/`E`)
     * @param tag Тег компонента-источника, подставляется в строку лога
     * @param message Текст сообщения для записи
     */
    private fun log(level: String, tag: String, message: String) {
        // Unknown levels fall back to INFO.
        val severity = when (level) {
            "D" -> Clock.LogLevel.DEBUG
            "W" -> Clock.LogLevel.WARNING
            "E" -> Clock.LogLevel.ERROR
            else -> Clock.LogLevel.INFO
        }
        Clock.write(severity, "[$tag] $message", "APP")
    }

    /**
     * Фоновый цикл обслуживания: каждые 2 с переносит строки хелпера
     * и обрезает переросший лог.
     */
    private fun maintenanceLoop() {
        while (maintenanceRunning) {
            try {
                if (isSupportedPlatform()) {
                    synchronized(lock) {
                        logBuffer.drain().forEach { LogFileWriter.log("CORE/HELPER", it) }
                        // Trimming happens under the same lock as draining, so writeLine never
                        // reads a file cut mid-drain.
                        if (logFile.length() > 8388608L) {
                            // Обрезаем файл на месте, не удаляя его.
                            RandomAccessFile(logFile, "rw").use { it.setLength(0) }
                            // Cleared after truncation because the file no longer holds what the
                            // buffer tracked.
                            logBuffer.clear()
                        }
                    }
                }
                // When seconds() is null the null is passed through unchanged instead of a
                // millisecond value.
                LogFileWriter.setTimeMillis(Clock.source().seconds()?.times(1000L))
            } catch (_: Throwable) {
                // Ошибка одного прохода не останавливает цикл.
            }
            try {
                Thread.sleep(2000L)
            } catch (e: InterruptedException) {
                // Interruption is the only way out besides the flag becoming false.
                return
            }
        }
    }

    // endregion
}

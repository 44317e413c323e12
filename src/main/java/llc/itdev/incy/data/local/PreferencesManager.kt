package llc.itdev.incy.data.local

import java.io.File
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.platform.AppPaths

/**
 * The user's settings, kept as one JSON object in `preferences.json` under the config directory
 * and written through on every change.
 */
class PreferencesManager(private val file: File = AppPaths.preferencesFile) {

    /** The values that the data/local collectors read off one snapshot. */
    data class Preferences(
        val primaryText: String = "",
        val secondaryText: String = "",
        val tertiaryText: String = "",
        val primaryFlag: Boolean = false,
        val secondaryFlag: Boolean = false
    )

    private val values = MutableStateFlow(load())

    private fun load(): Map<String, JsonElement> = try {
        if (file.isFile) Json.parseToJsonElement(file.readText()).jsonObject else emptyMap()
    } catch (_: Exception) {
        emptyMap()
    }

    private fun update(change: (MutableMap<String, JsonElement>) -> Unit) {
        synchronized(this) {
            val next = values.value.toMutableMap().also(change)
            file.parentFile?.mkdirs()
            file.writeText(JsonObject(next).toString())
            values.value = next
        }
    }

    private fun put(key: String, value: Any?) = update { map ->
        when (value) {
            null -> map.remove(key)
            is Boolean -> map[key] = JsonPrimitive(value)
            is Number -> map[key] = JsonPrimitive(value)
            else -> map[key] = JsonPrimitive(value.toString())
        }
    }

    private fun string(key: String, default: String): Flow<String> =
        values.map { (it[key] as? JsonPrimitive)?.contentOrNull ?: default }.distinctUntilChanged()

    private fun boolean(key: String, default: Boolean): Flow<Boolean> =
        values.map { (it[key] as? JsonPrimitive)?.booleanOrNull ?: default }.distinctUntilChanged()

    private fun long(key: String, default: Long): Flow<Long> =
        values.map { (it[key] as? JsonPrimitive)?.longOrNull ?: default }.distinctUntilChanged()

    val preferences: Flow<Preferences> = values.map {
        fun text(key: String) = (it[key] as? JsonPrimitive)?.contentOrNull ?: ""
        fun flag(key: String) = (it[key] as? JsonPrimitive)?.booleanOrNull ?: false
        Preferences(text(KEY_FIRST_VALUE), text(KEY_PROVIDER), text(KEY_LABEL), flag(KEY_MIGRATED), flag(KEY_SEEN))
    }.distinctUntilChanged()

    /** True until the first start has laid out the app's directories ([setMigrated]). */
    fun observeMigrationNeeded(): Flow<Boolean> = PrimaryFlagFlow(preferences).map { !it }

    suspend fun setMigrated(value: Boolean) = put(KEY_MIGRATED, value)

    /** Whether a first value was saved already ([saveFirstValue] sets it). */
    fun seenFlagFlow(): Flow<Boolean> = kotlinx.coroutines.flow.flow { preferences.collect(SecondaryFlagCollector(this)) }

    suspend fun saveFirstValue(value: String) = update { it[KEY_FIRST_VALUE] = JsonPrimitive(value); it[KEY_SEEN] = JsonPrimitive(true) }

    suspend fun saveProvider(value: String) = put(KEY_PROVIDER, value)

    suspend fun removePreference(key: String) = put(key, null)

    // The active routing profile (RoutingProfileRepository); null until one is chosen.
    private val keyActiveRoutingProfile = "active_routing_profile"

    fun getActiveRoutingProfileId(): String? =
        (values.value[keyActiveRoutingProfile] as? JsonPrimitive)?.contentOrNull

    suspend fun setActiveRoutingProfileId(id: String) = put(keyActiveRoutingProfile, id)

    // Server tests after a subscription import (ConfigImportViewModel): whether they run, the
    // probe mode (tcp, icmp, proxy_head, proxy_get, incy), its timeout and the URL it requests.
    fun autoTestServers(): Flow<Boolean> = boolean("auto_test_servers", false)

    fun timeoutSeconds(): Flow<Int> = long("probe_timeout_seconds", 5L).map { it.toInt() }

    fun probeMode(): Flow<String> = string("probe_mode", "tcp")

    fun probeTarget(): Flow<String> = string("probe_target", "https://www.gstatic.com/generate_204")

    // Subscriptions: what a subscription response switches on, and the auto-update and expiry
    // reminder settings.
    val autoUpdateEnabled: Flow<Boolean> = boolean("auto_update_enabled", true)
    val autoUpdateIntervalMinutes: Flow<Long> = long("auto_update_interval_minutes", 60L)
    val autoNotificationsEnabled: Flow<Boolean> = boolean("auto_notifications_enabled", true)
    val subscriptionNoticeDays: Flow<Long> = long("subscription_notice_days", 3L)

    suspend fun setFragmentEnabled(value: Boolean) = put("fragment_enabled", value)
    suspend fun setFragmentPackets(value: String) = put("fragment_packets", value)
    suspend fun setFragmentLength(value: String) = put("fragment_length", value)
    suspend fun setFragmentInterval(value: String) = put("fragment_interval", value)
    suspend fun setNoisesEnabled(value: Boolean) = put("noises_enabled", value)
    suspend fun setNoisesType(value: String) = put("noises_type", value)
    suspend fun setNoisesPacket(value: String) = put("noises_packet", value)
    suspend fun setNoisesDelay(value: String) = put("noises_delay", value)
    suspend fun setRoutingEnabled(value: Boolean) = put("routing_enabled", value)
    suspend fun setMuxEnabled(value: Boolean) = put("mux_enabled", value)
    suspend fun setToken(value: String) = put("subscription_token", value)

    /** True once the user set the subscription's title or color; the server's value then yields. */
    suspend fun isTitleOverridden(subscriptionId: String): Boolean =
        boolean("title_overridden_$subscriptionId", false).first()
    suspend fun isColorOverridden(subscriptionId: String): Boolean =
        boolean("color_overridden_$subscriptionId", false).first()

    /** When the reminder under [key] was last shown (epoch ms), 0 if never. */
    suspend fun checkDedup(key: String): Long = long("notified_$key", 0L).first()
    suspend fun recordNotification(key: String, timeMs: Long) = put("notified_$key", timeMs)

    // Provider settings that PremiumIntegration applies: the ping method (the probe mode above),
    // DNS server, theme source and the user's own toggle choice per subscription.
    /** The provider's method replaces one the user chose only when [overrideUser] is set. */
    suspend fun setPingMethod(method: String, overrideUser: Boolean) {
        if (overrideUser || values.value["probe_mode"] == null) put("probe_mode", method)
    }
    suspend fun setDnsServer(value: String) = put("dns_server", value)
    suspend fun setThemeSubscriptionId(id: String) = put("theme_subscription_id", id)
    suspend fun hasToggleOverride(subscriptionId: String): Boolean =
        boolean("toggle_override_$subscriptionId", false).first()

    // ── Connection time statistics ──────────────────────────────────────────
    // Connected time is kept per local day ("yyyy-MM-dd" -> ms), and so is the count of sessions
    // that ended on that day. The week starts on Monday; the month on its first day.

    /** The clock that tells the statistics which day it is. */
    internal var statsClock: java.time.Clock = java.time.Clock.systemDefaultZone()

    private fun statsToday(): LocalDate = LocalDate.now(statsClock)

    private fun statsDays(map: Map<String, JsonElement>, key: String): Map<LocalDate, Long> =
        (map[key] as? JsonObject).orEmpty().mapNotNull { (day, value) ->
            val date = runCatching { LocalDate.parse(day) }.getOrNull()
            val amount = (value as? JsonPrimitive)?.longOrNull
            if (date != null && amount != null) date to amount else null
        }.toMap()

    private fun statsDaysJson(days: Map<LocalDate, Long>): JsonObject =
        JsonObject(days.entries.associate { (day, amount) -> day.toString() to JsonPrimitive(amount) })

    /** Connected time from the day [from] gives through today. */
    private fun statsMillisSince(from: () -> LocalDate): Flow<Long> = values.map { map ->
        val today = statsToday()
        val start = from()
        statsDays(map, KEY_STATS_DAY_MILLIS).filterKeys { it >= start && it <= today }.values.sum()
    }.distinctUntilChanged()

    fun todayMillisFlow(): Flow<Long> = statsMillisSince { statsToday() }

    fun weekMillisFlow(): Flow<Long> = statsMillisSince { statsToday().with(DayOfWeek.MONDAY) }

    fun monthMillisFlow(): Flow<Long> = statsMillisSince { statsToday().withDayOfMonth(1) }

    /** Connected time of each of the last seven days, oldest first and today last. */
    fun lastSevenDaysFlow(): Flow<List<Pair<LocalDate, Long>>> = values.map { map ->
        val days = statsDays(map, KEY_STATS_DAY_MILLIS)
        (6L downTo 0L).map { back -> statsToday().minusDays(back).let { it to (days[it] ?: 0L) } }
    }.distinctUntilChanged()

    /** Days in a row with connected time, up to today; a today without any yet does not break it. */
    fun streakDaysFlow(): Flow<Int> = values.map { map ->
        val days = statsDays(map, KEY_STATS_DAY_MILLIS).filterValues { it > 0 }.keys
        var day = statsToday().let { if (it in days) it else it.minusDays(1) }
        var streak = 0
        while (day in days) { streak++; day = day.minusDays(1) }
        streak
    }.distinctUntilChanged()

    /** Sessions that ended today. */
    fun sessionCountFlow(): Flow<Long> =
        values.map { statsDays(it, KEY_STATS_DAY_SESSIONS)[statsToday()] ?: 0L }.distinctUntilChanged()

    fun longestSessionFlow(): Flow<Long> = long(KEY_STATS_LONGEST, 0L)

    fun totalSessionsFlow(): Flow<Long> = long(KEY_STATS_TOTAL, 0L)

    fun labelFlow(): Flow<String?> =
        values.map { (it[KEY_LABEL] as? JsonPrimitive)?.contentOrNull }.distinctUntilChanged()

    fun goalFlow(): Flow<Long?> =
        values.map { (it[KEY_STATS_GOAL] as? JsonPrimitive)?.longOrNull }.distinctUntilChanged()

    /**
     * Records a finished connection: its time goes to the days it spans, split at midnight, and it
     * counts as a session of the day it ended.
     */
    fun recordSession(startMillis: Long, endMillis: Long) {
        if (endMillis <= startMillis) return
        val zone = statsClock.zone
        update { map ->
            val millis = statsDays(map, KEY_STATS_DAY_MILLIS).toMutableMap()
            var from = Instant.ofEpochMilli(startMillis).atZone(zone)
            val end = Instant.ofEpochMilli(endMillis).atZone(zone)
            while (from < end) {
                val next = minOf(from.toLocalDate().plusDays(1).atStartOfDay(zone), end)
                millis.merge(from.toLocalDate(), Duration.between(from, next).toMillis(), Long::plus)
                from = next
            }
            val sessions = statsDays(map, KEY_STATS_DAY_SESSIONS).toMutableMap()
            sessions.merge(end.toLocalDate(), 1L, Long::plus)
            fun stored(key: String) = (map[key] as? JsonPrimitive)?.longOrNull ?: 0L
            map[KEY_STATS_DAY_MILLIS] = statsDaysJson(millis)
            map[KEY_STATS_DAY_SESSIONS] = statsDaysJson(sessions)
            map[KEY_STATS_LONGEST] = JsonPrimitive(maxOf(stored(KEY_STATS_LONGEST), endMillis - startMillis))
            map[KEY_STATS_TOTAL] = JsonPrimitive(stored(KEY_STATS_TOTAL) + 1)
        }
    }

    /** Drops today's time and sessions. */
    fun clearToday() = clearStatsFrom(statsToday())

    /** Drops the time and sessions of this week, today included. */
    fun clearWeek() = clearStatsFrom(statsToday().with(DayOfWeek.MONDAY))

    private fun clearStatsFrom(from: LocalDate) = update { map ->
        for (key in listOf(KEY_STATS_DAY_MILLIS, KEY_STATS_DAY_SESSIONS)) {
            map[key] = statsDaysJson(statsDays(map, key).filterKeys { it < from })
        }
    }

    // Connection: the mode chosen in Settings (by default the system proxy inside a sandbox, else
    // TUN) and what a connect builds the xray config with, among it what a subscription response
    // switched on above.
    val connectionMode: Flow<ConnectionMode> = string("connection_mode", resolveTunnelModeFromContainer())
        .map { runCatching { ConnectionMode.valueOf(it) }.getOrDefault(ConnectionMode.SYSTEM_PROXY) }
    suspend fun setConnectionMode(mode: ConnectionMode) = put("connection_mode", mode.name)
    val routingEnabled: Flow<Boolean> = boolean("routing_enabled", true)
    val muxEnabled: Flow<Boolean> = boolean("mux_enabled", false)
    val fragmentEnabled: Flow<Boolean> = boolean("fragment_enabled", false)
    val fragmentPackets: Flow<String> = string("fragment_packets", "tlshello")
    val fragmentLength: Flow<String> = string("fragment_length", "100-200")
    val fragmentInterval: Flow<String> = string("fragment_interval", "10-20")
    val noisesEnabled: Flow<Boolean> = boolean("noises_enabled", false)
    val noisesType: Flow<String> = string("noises_type", "rand")
    val noisesPacket: Flow<String> = string("noises_packet", "10-20")
    val noisesDelay: Flow<String> = string("noises_delay", "10-16")
    // Per-app routing: on/off, the mode ("proxy": only the listed apps through the proxy,
    // "direct": they go around it) and the apps, each a process name or a path.
    val appRoutingEnabled: Flow<Boolean> = boolean("app_routing_enabled", false)
    val appRoutingMode: Flow<String> = string("app_routing_mode", "proxy")
    val appRoutingApps: Flow<List<String>> = values.map { map ->
        (map["app_routing_apps"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    }.distinctUntilChanged()
    suspend fun setAppRoutingEnabled(value: Boolean) = put("app_routing_enabled", value)
    suspend fun setAppRoutingMode(value: String) = put("app_routing_mode", value)
    suspend fun setAppRoutingApps(apps: List<String>) = update { it["app_routing_apps"] = JsonArray(apps.map(::JsonPrimitive)) }

    /** Settings received in a backup link (BackupCodec), written over the current ones. */
    suspend fun restoreBackup(settings: Map<String, JsonElement>) = update { it.putAll(settings) }

    private companion object {
        const val KEY_FIRST_VALUE = "first_value"
        const val KEY_PROVIDER = "provider"
        const val KEY_LABEL = "stats_label"
        const val KEY_MIGRATED = "migrated"
        const val KEY_SEEN = "seen_flag"
        const val KEY_STATS_DAY_MILLIS = "stats_day_millis"
        const val KEY_STATS_DAY_SESSIONS = "stats_day_sessions"
        const val KEY_STATS_LONGEST = "stats_longest_session"
        const val KEY_STATS_TOTAL = "stats_total_sessions"
        const val KEY_STATS_GOAL = "stats_goal"
    }
}

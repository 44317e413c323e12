/*
 * Builds one UiState for a statistics screen from preference-backed flows, and passes live traffic
 * stats from VpnController straight through. Each preference flow is copied into a private
 * MutableStateFlow by its own coroutine started in init. combine merges the ten sources into
 * UiState, shared on the same scope. The clear methods hand work to the preferences on that scope,
 * and close cancels everything.
 */
package llc.itdev.incy.importer

import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.TrafficStats
import llc.itdev.incy.service.VpnController

class StatsViewModel(
    private val prefs: PreferencesManager
) {

    /**
     * SupervisorJob keeps one failing collector from cancelling its siblings. Every coroutine here
     * is tied to this scope, so close() stops all of them together.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** Live traffic stats from VPN controller */
    val summary: StateFlow<TrafficStats> = VpnController.trafficStats

    /** Sources of the aggregated UI state */
    private val _todayMillis = MutableStateFlow(0L)
    private val _weekMillis = MutableStateFlow(0L)
    private val _monthMillis = MutableStateFlow(0L)
    private val _streakDays = MutableStateFlow(0)
    private val _sessionCount = MutableStateFlow(0L)
    private val _longestSession = MutableStateFlow(0L)
    private val _totalSessions = MutableStateFlow(0L)
    private val _label = MutableStateFlow<String?>(null)
    private val _goal = MutableStateFlow<Long?>(null)
    private val _weekBars = MutableStateFlow<List<WeekBar>>(emptyList())

    /**
     * With more than five flows, combine passes the latest values as an array, so each index in
     * the lambda must match the argument order. With Lazily, collection starts at the first
     * subscriber and lasts until the scope is cancelled. Until then readers see the default
     * UiState().
     */
    val uiState: StateFlow<UiState> = combine(
        _todayMillis,
        _weekMillis,
        _monthMillis,
        _streakDays,
        _sessionCount,
        _longestSession,
        _totalSessions,
        _weekBars,
        _label,
        _goal
    ) { values ->
        UiState(
            todayMillis = values[0] as Long,
            weekMillis = values[1] as Long,
            monthMillis = values[2] as Long,
            streakDays = values[3] as Int,
            sessionCount = values[4] as Long,
            longestSessionMillis = values[5] as Long,
            totalSessions = values[6] as Long,
            weekBars = values[7] as List<WeekBar>,
            label = values[8] as String?,
            goalMillis = values[9] as Long?
        )
    }.stateIn(scope, SharingStarted.Lazily, UiState())

    /**
     * Each collector runs for the life of the scope and writes every emitted preference value into
     * its matching source flow. Any write triggers a new UiState.
     */
    init {
        // Collect preference-backed values
        scope.launch { prefs.todayMillisFlow().collect { _todayMillis.value = it } }
        scope.launch { prefs.weekMillisFlow().collect { _weekMillis.value = it } }
        scope.launch { prefs.monthMillisFlow().collect { _monthMillis.value = it } }
        scope.launch { prefs.streakDaysFlow().collect { _streakDays.value = it } }
        scope.launch { prefs.sessionCountFlow().collect { _sessionCount.value = it } }
        scope.launch { prefs.longestSessionFlow().collect { _longestSession.value = it } }
        scope.launch { prefs.totalSessionsFlow().collect { _totalSessions.value = it } }
        scope.launch { prefs.labelFlow().collect { _label.value = it } }
        scope.launch { prefs.goalFlow().collect { _goal.value = it } }

        // Bars for the last seven days (oldest first), each with that day's connected time and
        // the week's largest as its max
        scope.launch {
            val dateFormat = DateTimeFormatter.ofPattern("EE", Locale.forLanguageTag("ru"))
            // The week's largest value is shared by every bar as its max. For example, days of 30,
            // 90 and 60 minutes all get max 90, so the middle bar is full.
            prefs.lastSevenDaysFlow().collect { days ->
                val max = days.maxOf { it.second }
                _weekBars.value = days.map { (day, millis) ->
                    WeekBar(day = dateFormat.format(day).uppercase(), value = millis, max = max)
                }
            }
        }
    }

    /** Stops the preference collectors and the shared state; the screen calls it when it closes. */
    fun close() = scope.cancel()

    /**
     * This is fire-and-forget. If close() has already cancelled the scope, the clear does not run.
     */
    fun clearToday() {
        scope.launch {
            prefs.clearToday()
        }
    }

    fun clearWeek() {
        scope.launch {
            prefs.clearWeek()
        }
    }
}

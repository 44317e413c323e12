/*
 * Forwards each value's primaryText downstream. A value that is not PreferencesManager.Preferences
 * fails the cast with ClassCastException.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PrimaryTextCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit((value as PreferencesManager.Preferences).primaryText)
    }
}

/*
 * Exposes only primaryFlag: collecting subscribes upstream through a PrimaryFlagCollector and
 * emits once per Preferences value.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrimaryFlagFlow(
    private val upstream: Flow<PreferencesManager.Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PrimaryFlagCollector(collector))
    }
}

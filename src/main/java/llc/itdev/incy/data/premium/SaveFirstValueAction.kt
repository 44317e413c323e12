/*
 * Writes the given key as the first value, but skips the write when the seen flag is already set
 * and force is false.
 */
package llc.itdev.incy.data.premium

import kotlinx.coroutines.flow.first

internal class SaveFirstValueAction(
    private val repository: IncyWidgetRepoImpl,
    private val force: Boolean,
    private val key: String
) {
    suspend operator fun invoke() {
        // Takes the flag's current value and stops collecting.
        val alreadySeen = repository.preferences.seenFlagFlow().first()
        // Saves only once unless forced
        if (force || !alreadySeen) {
            repository.preferences.saveFirstValue(key)
        }
    }
}

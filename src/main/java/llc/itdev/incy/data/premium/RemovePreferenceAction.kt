/*
 * Removes the one preference whose key was fixed at construction, each time the action is invoked.
 */
package llc.itdev.incy.data.premium

internal class RemovePreferenceAction(
    private val repository: IncyWidgetRepoImpl,
    private val key: String
) {
    suspend operator fun invoke() {
        repository.preferences.removePreference(key)
    }
}

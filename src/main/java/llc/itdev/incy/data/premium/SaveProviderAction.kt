/*
 * Saves the subscription's id as the provider. For example, an id of 7 is stored as provider:7.
 */
package llc.itdev.incy.data.premium

import llc.itdev.incy.domain.model.Subscription

internal class SaveProviderAction(
    private val repository: IncyWidgetRepoImpl,
    private val subscription: Subscription
) {
    suspend operator fun invoke() {
        repository.preferences.saveProvider("provider:${subscription.id}")
    }
}

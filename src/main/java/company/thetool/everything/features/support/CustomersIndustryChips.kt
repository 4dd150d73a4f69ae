/*
 * Shows one chip per industry in the store, selected while that industry is in the filter; a tap
 * writes the toggled filter back to the store.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

@Composable
internal fun CustomersIndustryChips(store: CustomersStore) {
    store.industries.forEach { ind ->
        SupportChip(ind, ind in store.industryFilter) {
            store.industryFilter = store.industryFilter.toggled(ind)
        }
    }
}

/*
 * Offers four fixed tier chips, each toggling its key in the store's tier filter.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

@Composable
internal fun CustomersTierChips(store: CustomersStore) {
    // The filter holds the short keys, not the labels, so a label can change without touching the
    // filter. The chips do no MRR math themselves.
    val tiers =
        listOf(
            "enterprise" to "Enterprise ($1k+ MRR)",
            "growth" to "Growth ($100–$999 MRR)",
            "starter" to "Starter ($1–$99 MRR)",
            "none" to "Trial / None",
        )
    tiers.forEach { (key, label) ->
        SupportChip(label, key in store.tierFilter) {
            store.tierFilter = store.tierFilter.toggled(key)
        }
    }
}

/*
 * Multi-select stage chips: selection reads the store's stage filter by stage value, and each
 * click writes back the filter toggled for that one value.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

/** filter sheet: stage chips (multi-select) */
internal class StageFilterChips(
    private val store: TicketsStore,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        for (s in store.stages) {
            SupportChip(s.label, store.stageFilter.contains(s.value), s.color, onClick = { store.stageFilter = store.stageFilter.toggled(s.value) })
        }
    }
}

package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable

// The chip groups of the deals filter sheet; each chip toggles one value in the store.

/** A plain search row for the list filter: the fields a deal is matched on. */
data class Deal(
    val name: String?,
    val company: String?,
    val contactName: String?,
    val contactEmail: String?,
    val summary: String?,
    val description: String?,
    val tags: String?,
)

@Composable
internal fun StageQuickFilter(store: DealsStore) {
    store.stages.forEach { stage ->
        QuickChip(stage.label, stage.value in store.stageFilter, dot = stage.color) { store.toggleStage(stage.value) }
    }
}

@Composable
internal fun PriorityQuickFilter(store: DealsStore) {
    DealFormat.priorityLabels.forEach { (value, label) ->
        QuickChip(label, value in store.priorityFilter) {
            store.priorityFilter = if (value in store.priorityFilter) store.priorityFilter - value else store.priorityFilter + value
        }
    }
}

@Composable
internal fun ActivityQuickFilter(store: DealsStore) {
    DealActivity.filters.forEach { (key, label) ->
        QuickChip(label, store.activityFilter == key) {
            store.activityFilter = if (store.activityFilter == key) null else key
        }
    }
}

@Composable
internal fun SortQuickFilter(store: DealsStore) {
    DealsStore.Sort.entries.forEach { sort ->
        QuickChip(sort.label, store.sort == sort) { store.sort = sort }
    }
}

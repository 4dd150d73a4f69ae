/*
 * Draws a chip for each status in the loaded jobs data, highlighting the one equal to the item's
 * status; clicks go to jobStatusAction with the shared menu and data states.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import company.thetool.everything.features.support.SupportChip

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun JobStatusChips(
    data: JobsData?,
    item: JobItem,
    scope: CoroutineScope,
    menuFor: MutableState<JobItem?>,
    dataState: MutableState<JobsData?>,
) {
    // Null data or null statuses draws no chips.
    data?.statuses?.forEach { status ->
        val selected = status.value == item.status
        val onClick = remember(scope, item, status) { jobStatusAction(item, status, menuFor, scope, dataState) }
        SupportChip(
            status.label,
            selected,
            status.color,
            onClick = onClick,
        )
    }
}

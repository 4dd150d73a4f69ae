/*
 * Shows a modal sheet for one deal whose rows either hand the deal back to the caller for editing
 * or write a change through DealsStore. Every row calls onDismiss before its action, so the sheet
 * is asked to close first. Stage and priority rows mark as checked the option equal to the deal's
 * current value.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.GlassMenuSection
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.PanelDivider
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet

// Action sheet for a single deal, with its edit, stage, priority and delete rows.
@Composable
fun DealActionsSheet(
    store: DealsStore,
    deal: DealRecord,
    onDismiss: () -> Unit,
    onEdit: (DealRecord) -> Unit,
) {
    StandardSheet(onDismiss = onDismiss) {
        SheetHeader(title = deal.name, onClose = onDismiss)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // The deal passed to onEdit is the one this sheet was composed with, not a fresh read
            // from the store.
            MenuRow(title = "Edit", icon = Icon.edit, onClick = { onDismiss(); onEdit(deal) })
            PanelDivider()
            GlassMenuSection("Stage")
            // A deal with a null pipelineId lists the stages of the store's current pipeline
            // instead of its own.
            store.stages(deal.pipelineId ?: store.currentPipelineId).forEach { stage ->
                MenuRow(title = stage.label, checked = stage.value == deal.stage, onClick = {
                    onDismiss(); store.setStage(deal.id, stage.value)
                })
            }
            PanelDivider()
            GlassMenuSection("Priority")
            // Each priority row sends a one-field change keyed "priority" plus a lambda that
            // applies the same value to a copy of the record.
            DealFormat.priorityLabels.forEach { (value, label) ->
                MenuRow(title = label, checked = value == deal.priority, onClick = {
                    onDismiss(); store.update(deal.id, mapOf("priority" to value), "priority") { it.copy(priority = value) }
                })
            }
            PanelDivider()
            // The delete runs by id as soon as the row is tapped.
            MenuRow(title = "Delete", icon = Icon.trash, destructive = true, onClick = { onDismiss(); store.delete(deal.id) })
        }
    }
}

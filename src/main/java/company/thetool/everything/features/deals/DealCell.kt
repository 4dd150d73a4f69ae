/*
 * Renders one deals-table cell by branching on a column key to text, contact or company chips,
 * money, dates, pills or a faint placeholder, which also covers unknown keys and missing data.
 * Reads come from DealsStore lookups and from the deal's derived value object; edits go back
 * through store.setStage and store.update. The stage and priority cells each keep a remembered
 * open flag, toggled through their set…MenuOpen helpers, that drives an AnchoredPanel menu, and
 * picking a row closes the menu before sending the change.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PinnedTableStyle
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

// Draws one cell of the deals table for the given column key.
@Composable
internal fun DealCell(store: DealsStore, key: String, deal: DealRecord) {
    // The navigator is read here in composable scope because the referrer pill's onClick lambda
    // runs outside composition and cannot read LocalNav itself.
    val nav = LocalNav.current
    // v holds the deal's derived value figures used by the arr, mrr, tcv and amount branches.
    val v = deal.value
    when (key) {
        "name" -> Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
            deal.name,
            style = Type.sans(size = 14.sp, weight = FontWeight.Medium, color = Palette.ink),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            )
            // The second line appears only for a non-null, non-empty description, so a blank
            // description leaves no empty row under the name.
            deal.description?.takeIf { it.isNotEmpty() }?.let {
                Text(
                it,
                style = Type.sans(size = 12.sp, color = Palette.secondary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                )
            }
            }
        "people" -> DealCellChips(store.contacts(deal.id), isCompany = false)
        "companies" -> DealCellChips(store.companies(deal.id), isCompany = true)
        "stage" -> {
            // Remembered per cell so the menu's open state survives recomposition; it starts
            // closed on first composition.
            val open = remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                Box(
                modifier = Modifier.tap {
                    setStageMenuOpen(open, true)
                },
                contentAlignment = Alignment.TopStart,
                ) { DealStagePill(store.stage(deal.stage, deal.pipelineId), deal.stage) }
                AnchoredPanel(
                expanded = stageMenuOpen(open),
                onDismiss = { setStageMenuOpen(open, false) },
                width = 240.dp,
                content = {
                Column(
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
                ) {
                // Options come from the deal's own pipeline, or the store's current pipeline when
                // the deal has none; the row whose value equals deal.stage is shown checked.
                store.stages(deal.pipelineId ?: store.currentPipelineId).forEach { stg ->
                MenuRow(
                stg.label,
                checked = stg.value == deal.stage,
                onClick = {
                    setStageMenuOpen(open, false)
                    store.setStage(deal.id, stg.value)
                },
                )
                }
                }
                },
                )
            }
            Unit
        }
        "arr" -> DealCellMoney(deal, deal.amount?.takeIf { v.isRecurring }?.let { v.arr })
        "mrr" -> DealCellMoney(deal, deal.amount?.takeIf { v.isRecurring }?.let { v.mrr })
        "tcv" -> DealCellMoney(deal, deal.amount?.let { v.tcv })
        "amount" -> if (deal.amount != null) {
            // Reached only when amount is non-null; a null amount falls to the faint placeholder
            // at the else branch.
            Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
            // The main figure is displayValue formatted in the deal's own currency.
            Text(
                DealFormat.money(v.displayValue, deal.currency),
                style = Type.sans(size = 13.sp, color = Palette.ink),
            )
            // The suffix is dropped for "TCV" and shortened to "1×" for "One-time"; any other
            // label, such as a recurring one, is shown unchanged after the figure.
            if (v.displayLabel != "TCV") Text(
                if (v.displayLabel == "One-time") "1×" else v.displayLabel,
                style = Type.sans(
                size = 10.sp,
                weight = FontWeight.Medium,
                color = Palette.tertiary,
                ),
            )
            }
        } else PinnedTableStyle.Faint()
        "start" -> DealCellDay(deal.startDate)
        "close" -> DealCellDay(deal.expectedCloseDate)
        "activity" -> DealActivityTag(deal.lastActivityAt)
        "source" -> {
            // An empty source list is treated like null so it shows the placeholder rather than
            // blank text.
            val src = deal.source?.takeIf { it.isNotEmpty() }
            if (src == null) PinnedTableStyle.Faint() else Text(
            src.joinToString(", ") {
                // Each entry has underscores turned to spaces and every word capitalised, then
                // entries are comma-joined: ["cold_email", "referral"] becomes "Cold Email,
                // Referral".
                it.replace('_', ' ').split(' ').joinToString(" ") { w -> w.replaceFirstChar { c -> c.uppercase() } }
            },
            maxLines = 1,
            style = Type.sans(size = 13.sp, color = Palette.ink.copy(alpha = 0.75f)),
            )
        }
        "referred" -> {
            // A referrer resolved by the store takes precedence over the raw referredBy text.
            val ref = store.referrer(deal)
            val raw = deal.referredBy
            when {
                ref != null -> DealEntityPill(
                name = ref.name,
                imageUrl = ref.imageUrl,
                onClick = { openChipPerson(nav, ref) },
                )
                // free-text referrer; values containing '-' are not shown
                !raw.isNullOrEmpty() && !raw.contains("-") -> Text(
                raw,
                maxLines = 1,
                style = Type.sans(size = 13.sp, color = Palette.ink.copy(alpha = 0.75f)),
                )
                else -> PinnedTableStyle.Faint()
            }
        }
        "priority" -> {
            // Separate remembered flag from the stage menu, so the two menus open independently.
            val open = remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                Box(
                modifier = Modifier.tap {
                    setPriorityMenuOpen(open, true)
                },
                contentAlignment = Alignment.TopStart,
                ) {
                // An empty priority string counts as unset and shows the faint placeholder instead
                // of a chip.
                if (deal.priority.isEmpty()) PinnedTableStyle.Faint()
                else DealPriorityChip(deal.priority)
                }
                AnchoredPanel(
                expanded = priorityMenuOpen(open),
                onDismiss = { setPriorityMenuOpen(open, false) },
                width = 200.dp,
                content = {
                Column(
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
                ) {
                // priorityLabels is destructured into (value, label) pairs; the label is displayed
                // and the value is compared with deal.priority and stored.
                DealFormat.priorityLabels.forEach { (value, label) ->
                MenuRow(
                label,
                checked = value == deal.priority,
                onClick = {
                    setPriorityMenuOpen(open, false)
                    store.update(deal.id, mapOf("priority" to value), "priority") {
                    // The same value goes into both the field map and the record copy, so the sent
                    // fields and the updated record agree on the chosen priority.
                    it.copy(priority = value)
                    }
                },
                )
                }
                }
                },
                )
            }
            Unit
        }
        else -> PinnedTableStyle.Faint()
    }
}

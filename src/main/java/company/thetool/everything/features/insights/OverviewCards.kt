/*
 * Composable cards for an insights overview, each drawn into a ColumnScope: tickets, deals and
 * tasks. Each card writes a label, then either an empty-state message or an OverviewScrollArea of
 * OverviewRowButton rows wrapping OverviewRowContent, and a row's click hands a path to
 * AppNav.open. The deals card keeps its own remembered chip selections and reruns
 * OverviewDealFilter on each recomposition, so changing a chip re-filters the list. The tasks card
 * launches completeTask from a coroutine scope bound to the card.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.OverviewTicketsCard(
    unresolved: List<J>,
    stageBy: Map<String, J>,
    nav: AppNav,
) {
    // No sorting happens here, so the card lists the first seven tickets in the order the caller
    // gives them.
    val shown = unresolved.take(7)
    Text(
        "Tickets",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = 4.dp),
    )
    if (shown.isEmpty()) {
        Text("No open tickets.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        OverviewScrollArea {
            shown.forEach { ticket ->
                val requester = ticket["requester"].one
                val company = ticket["company"].one
                // The ticket's stage string is looked up in stageBy; an unknown or missing stage
                // gives null, which StageDot receives as is.
                val stage = stageBy[ticket["stage"].str]
                val priority = ticket["priority"].str
                // The click opens the ticket only when its id text is non-null; otherwise it does
                // nothing.
                OverviewRowButton(
                    onClick = { ticket["id"].text?.let { nav.open("/tickets/$it") } },
                ) {
                    // The subtitle falls back from the requester's name to their email, then to
                    // empty when there is no requester. An empty priority is drawn as "normal".
                    OverviewRowContent(
                        title = ticket["subject"].str.ifEmpty { "(no subject)" },
                        subtitle = requester
                            ?.let { it["name"].str.ifEmpty { it["email"].str } }
                            .orEmpty(),
                        trailing = company?.get("name")?.str.orEmpty(),
                        leading = {
                            PriorityGlyph(priority.ifEmpty { "normal" })
                            StageDot(stage)
                        },
                    )
                }
            }
        }
    }
}

/**
 * The deals card: how many open deals stand at each stage, then the open deals, narrowed by the
 * stage, owner and close-date chips and ordered by the sort chips ([OverviewDealFilter]); a row
 * opens its deal.
 */
@Composable
fun ColumnScope.OverviewDealsCard(title: String, model: OverviewModel, nav: AppNav) {
    // These selections live only as long as this card stays in composition. Empty sets, "any" and
    // "updated" are the starting state.
    val stageSel = remember { mutableStateOf(setOf<String>()) }
    val ownerSel = remember { mutableStateOf(setOf<String>()) }
    val closeBucket = remember { mutableStateOf("any") }
    val sort = remember { mutableStateOf("updated") }
    // Terminal deals are dropped here, so the chart, stage chips and owner chips count only open
    // deals.
    val open = model.deals.filter { !it.isTerminal }
    // The open deals' stages, in the pipeline's order.
    val stages = open.map { it.stage }.distinct()
    // Stages known to stageOptions come first, in the options' order; unknown stages follow in
    // first-seen order. For example, options [lead, won, proposal] and open stages [proposal,
    // custom, lead] give [lead, proposal, custom].
    val present = model.stageOptions.mapNotNull { it["value"].text }.filter { it in stages } +
        stages.filter { s -> model.stageOptions.none { it["value"].text == s } }
    // Deals without an owner are skipped, and owners sharing an id string appear once.
    val owners = open.mapNotNull { it.owner }.distinctBy { it["id"].str }
    // This receives all deals, not just the open ones, with the literal "" and "open" arguments
    // plus the four chip states. It is recomputed each time any of those states changes.
    val shown = OverviewDealFilter.apply(model.deals, "", "open", stageSel.value, ownerSel.value, closeBucket.value, sort.value)
    Text(
        title,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = 4.dp),
    )
    // How many open deals stand at each stage, in the pipeline's order.
    InsightStageChart(stageCounts(open.map { it.stage }, model.stageOptions))
    val chipRow = Modifier.horizontalScroll(rememberScrollState())
    Row(chipRow, horizontalArrangement = Arrangement.spacedBy(6.dp)) { OverviewDealsStageChips(present, model, stageSel)(currentComposer, 0) }
    // The owner row is left out entirely when no open deal has an owner.
    if (owners.isNotEmpty()) Row(chipRow, horizontalArrangement = Arrangement.spacedBy(6.dp)) { OverviewDealsOwnerChips(owners, ownerSel)(currentComposer, 0) }
    Row(chipRow, horizontalArrangement = Arrangement.spacedBy(6.dp)) { OverviewDealsCloseChips(closeBucket)(currentComposer, 0) }
    Row(chipRow, horizontalArrangement = Arrangement.spacedBy(6.dp)) { OverviewDealsSortChips(sort)(currentComposer, 0) }
    if (shown.isEmpty()) {
        Text("No deals match.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        OverviewScrollArea {
            shown.forEach { d ->
                OverviewRowButton(onClick = { nav.open("/deals/${d.id}") }) {
                    // The subtitle uses the label of the matching stage option; a stage with no
                    // option is shown through InsightFormat.words instead.
                    OverviewRowContent(
                        d.name.ifEmpty { "(unnamed deal)" },
                        model.stageOptions.firstOrNull { it["value"].text == d.stage }?.get("label")?.text ?: InsightFormat.words(d.stage),
                        InsightFormat.currency(d.displayValue),
                    )
                }
            }
        }
    }
}

/** The tasks card: the open tasks, each with a check that completes it ([completeTask]); a row opens its task. */
@Composable
fun ColumnScope.OverviewTasksCard(title: String, model: OverviewModel, nav: AppNav) {
    // Coroutines launched here are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    // Tasks whose status is "done" are left out, and at most seven of the rest are shown.
    val shown = model.tasks.filter { model.status(it) != "done" }.take(7)
    Text(
        title,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = 4.dp),
    )
    if (shown.isEmpty()) {
        Text("No open tasks.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        OverviewScrollArea {
            shown.forEach { task ->
                val id = task["id"].text
                val name = task["title"].text ?: "(untitled)"
                // The check is drawn filled only when the status is exactly "complete".
                val done = model.status(task) == "complete"
                OverviewRowButton(onClick = { id?.let { nav.open("/tasks/$it") } }) {
                    // The check accepts taps only while the task is not complete and has an id,
                    // which is what makes id!! hold inside the tap. The check icon stays
                    // transparent until the task is complete. The trailing text is the raw status,
                    // or empty.
                    OverviewRowContent(
                        title = name,
                        subtitle = task["due_date"].text.orEmpty(),
                        trailing = model.status(task).orEmpty(),
                        leading = {
                            Box(
                                Modifier.size(20.dp).clip(CircleShape)
                                    .border(1.5.dp, if (done) Palette.ink else Palette.secondary, CircleShape)
                                    .background(if (done) Palette.ink else Color.Transparent)
                                    .tap(enabled = !done && id != null) { scope.launch { completeTask(model, id!!) } },
                                contentAlignment = Alignment.Center,
                            ) { IconView(Icon.check, 10.dp, "Complete $name", if (done) Palette.paper else Color.Transparent) }
                        },
                    )
                }
            }
        }
    }
}

/*
 * Builds the sequence detail screen as one lazy list whose items follow the model's load state. A
 * loaded sequence shows an optional failure summary and an overview, then either an engagement
 * item or the actions, status and enroll items. The tab, icon and enroll state holders are passed
 * down so that items can read and change them.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav

@Composable
internal fun SequenceDetailContent(
    padding: PaddingValues,
    model: SeqDetailModel,
    id: String,
    nav: AppNav,
    tab: MutableState<String>,
    iconOpen: MutableState<Boolean>,
    enrollOpen: MutableState<Boolean>,
) {
    // Bottom padding adds 56dp, or 160dp while the selection is non-empty; the horizontal padding
    // from the scaffold is dropped.
    val contentPadding =
        PaddingValues(
            start = 0.dp,
            top = padding.calculateTopPadding(),
            end = 0.dp,
            bottom = padding.calculateBottomPadding() + if (model.selection.isNotEmpty()) 160.dp else 56.dp,
        )

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = contentPadding,
    ) {
        // A loaded sequence wins over a failure, and with neither the loading item shows.
        val sequence = model.sequence
        if (sequence != null) {
            val failureSummary = model.failureSummary
            if (failureSummary != null) {
                item { FailureSummaryItem(failureSummary, model, tab) }
            }
            item { SequenceOverviewItem(model, sequence, iconOpen) }
            if (model.isEngagement) {
                item { EngagementItem(model) }
            } else {
                item { SequenceActionsItem(model, tab) }
                item { SequenceStatusItem(model, tab) }
                item { SequenceEnrollItem(model, tab, enrollOpen, id, nav) }
            }
        } else if (model.failure != null) {
            item {
                SequenceFailureItem(model)
            }
        } else {
            item { SequenceLoadingItem() }
        }
    }
}

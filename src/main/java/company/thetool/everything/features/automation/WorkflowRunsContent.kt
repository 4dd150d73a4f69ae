/*
 * Renders a workflow's run history as a scrollable list: a header built from the workflow and its
 * runs, then one card holding a row per run. Both parts read shared state that loading code fills
 * in, so the list redraws when that state changes. While the workflow or the run list is still
 * null, a pulsing placeholder stands in, so the screen can draw before any data arrives.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkeletonPulse

internal class WorkflowRunsContent(
    private val padding: PaddingValues,
    private val workflow: JsonValue?,
    private val runs: MutableState<List<JsonValue>?>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // Top and bottom insets come from the caller's padding, and the bottom gets 40.dp more so
        // there is extra space below the last item.
        LazyColumn(
            contentPadding = PaddingValues(
                top = padding.calculateTopPadding(),
                bottom = padding.calculateBottomPadding() + 40.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            item {
                // Without a workflow, the header stays a placeholder even if the runs have already
                // loaded.
                workflow?.let { RunsHeader(it, runs.value) } ?: SkeletonPulse {}
            }
            // runs.value is read once here, so the null check and the rows below all use the same
            // list.
            val list = runs.value
            item {
                when {
                    // Null means the runs are not loaded yet and shows a placeholder; an empty
                    // list means they loaded with no runs and shows a note instead.
                    list == null -> SkeletonPulse {}
                    list.isEmpty() -> QuietNote(
                        "Runs appear here when the trigger fires while the workflow is live.",
                        50.dp,
                    )
                    else -> Column(
                        Modifier
                            .padding(horizontal = Metrics.gutter)
                            .fillMaxWidth()
                            .clip(ContinuousShape(Metrics.listCardRadius))
                            .background(Palette.listCard),
                    ) {
                        list.forEachIndexed { index, run ->
                            // Keyed by the run's id, so an opened run stays open when a newer run arrives above it.
                            key(run["id"].text ?: index) { WorkflowRunRow(run) }
                            // A hairline goes only between rows, so three runs get two dividers
                            // and a single run gets none.
                            if (index < list.size - 1) Hairline()
                        }
                    }
                }
            }
        }
    }
}

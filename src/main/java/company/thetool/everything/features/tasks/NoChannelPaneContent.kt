/*
 * Renders the body of a task pane when the task has no channel to send on, choosing between a doc
 * card and plain text. The class holds the task and three MutableState holders (busy, outputId,
 * failed) that the caller creates and passes in. It hands them down to WritePanel, which reads
 * them on each recomposition to pick a skeleton, a failure note or the card. The same holders go
 * on to noChannelPaneOpen when the card is tapped.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope

/// Pane body for a channel-less task (nothing to send).
///
/// - With an output kind: a card that makes the doc, or opens it once it exists.
/// - Without one: the description, and a Done-only note when there is none.
internal class NoChannelPaneContent(
    private val kind: TaskOutputKind?,
    private val writing: Boolean,
    private val actions: TaskPaneActions,
    private val task: TaskItem,
    private val scope: CoroutineScope,
    private val onChanged: (TaskItem) -> Unit,
    private val busy: MutableState<Boolean>,
    private val outputId: MutableState<String?>,
    private val failed: MutableState<Boolean>,
) {
    /**
     * Lays out a 16dp-padded column with 14dp gaps. The doc panel, when there is a kind, sits
     * above the description.
     */
    @Composable
    operator fun invoke(paneScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // WritePanel runs only with a non-null kind, so it can take TaskOutputKind as
            // non-null.
            if (kind != null) WritePanel(kind, writing, busy, outputId, failed, actions, task, onChanged, scope)
            // Show the description, but drop it when it only restates the headline.
            val body = task.description?.trim()?.takeIf { it.isNotEmpty() && it != task.headline }
            body?.let { Text(it, style = Type.sans(15.sp, color = Palette.ink)) }
            // No output kind and no description: only Done is left to do.
            if (kind == null && task.description.isNullOrBlank()) {
                PaneNote("Nothing to send for this one.", "Tap Done when it's done.")
            }
            // Adds at least 8dp below the last item, on top of the 14dp column gap.
            Spacer(Modifier.heightIn(min = 8.dp))
        }
    }
}

/**
 * Branches are checked in order, so an existing outputId always leads to the card. With
 * writing=true, busy=true and outputId=null, it shows the skeleton. With busy=false, failed=true
 * and outputId=null, it shows the failure note. Once outputId holds a value, the card shows even
 * if failed is still true.
 */
@Composable
private fun WritePanel(
    kind: TaskOutputKind,
    writing: Boolean,
    busy: MutableState<Boolean>,
    outputId: MutableState<String?>,
    failed: MutableState<Boolean>,
    actions: TaskPaneActions,
    task: TaskItem,
    onChanged: (TaskItem) -> Unit,
    scope: CoroutineScope,
) {
    when {
        // Placeholder while the doc is being made.
        writing && busy.value && outputId.value == null -> SkeletonPulse { PaneSkeletonLines() }
        failed.value && outputId.value == null -> PaneNote("Couldn't start the doc", "Try again in a moment.")
        else -> Row(
            // Hairline-bordered card; a tap makes the doc or opens it.
            modifier = Modifier
                .fillMaxWidth()
                .clip(ContinuousShape(16.dp))
                .background(Palette.oat.copy(alpha = 0.6f))
                .border(1.dp, Palette.hairline, ContinuousShape(16.dp))
                .tap(enabled = !busy.value) {
                    // Hands over the same state holders read in this panel, so any changes made
                    // through them show here on the next recomposition.
                    noChannelPaneOpen(scope, busy, outputId, actions, task, onChanged, kind)
                }
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconView(kind.icon, size = 16.dp, tint = Palette.secondary)
            // weight(1f) gives the text column the leftover width, which pushes the link icon to
            // the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Busy wins first, then an existing output picks openLabel, otherwise createLabel.
                // For example, busy=false with outputId set reads kind.openLabel.
                Text(
                    if (busy.value) "Making it…" else (if (outputId.value != null) kind.openLabel else kind.createLabel),
                    style = Type.sans(15.sp, FontWeight.Medium, Palette.ink),
                )
                // The hint is capped at two lines so a long hint cannot grow the card further.
                Text(kind.hint, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 2)
            }
            IconView(Icon.externalLink, size = 15.dp, tint = Palette.secondary)
        }
    }
}

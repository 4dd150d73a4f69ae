/*
 * Supplies building blocks for a task's pane: a note, a loading skeleton, a result row and a dark
 * button, plus two actions the pane's buttons run. noChannelPaneOpen opens an existing output.
 * Otherwise it creates one, records its kind and id in the task's metadata, saves that, and opens
 * it. linkedInConnect sends a connection request and maps the result onto status, completing the
 * task at most once through autoCompleted. Both set a caller-owned busy or sending flag before
 * launching their coroutine.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pieces of a task's pane (NoChannelPaneContent, LinkedInConnectPaneContent).

/** A short centred note: a title and a muted line. */
@Composable
internal fun PaneNote(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(title, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
        Text(body, style = Type.sans(13.sp, color = Palette.secondary))
    }
}

/** Grey lines standing in for a card while it loads. */
@Composable
internal fun PaneSkeletonLines() {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Three bars at 100%, 80% and 55% of the width, each 12dp tall and 8dp apart.
        listOf(1f, 0.8f, 0.55f).forEach { w ->
            Box(Modifier.fillMaxWidth(w).height(12.dp).background(Palette.oat, ContinuousShape(6.dp)))
        }
    }
}

/**
 * The output card's tap: opens the output once it exists; otherwise makes it, stores its id on the
 * task and opens it.
 */
internal fun noChannelPaneOpen(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    outputId: MutableState<String?>,
    actions: TaskPaneActions,
    task: TaskItem,
    onChanged: (TaskItem) -> Unit,
    kind: TaskOutputKind,
) {
    // With an id already stored, opens its href and returns without touching busy.
    outputId.value?.let { actions.open(kind.href(it, task)); return }
    // Set before launching so the card shows busy at once; finally clears it on every outcome.
    busy.value = true
    scope.launch {
        try {
            val id = TasksService.createOutput(kind, task)
            // withMeta adds the output kind and id, and the whole resulting metadata map is sent
            // in the update.
            val next = task.withMeta(mapOf("output" to kind.raw, "output_id" to id))
            TasksService.update(task.id, mapOf("metadata" to next.metadataMap))
            // Set only after createOutput and update both succeed. If either throws, outputId
            // stays null and the next tap tries again.
            outputId.value = id
            onChanged(next)
            actions.open(kind.href(id, task))
        } catch (e: Exception) {
            // Cancellation is rethrown rather than shown as an error toast; finally still clears
            // busy.
            if (e is kotlinx.coroutines.CancellationException) throw e
            // An empty or missing message falls back to a line naming the output kind's label in
            // lower case.
            Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Couldn't start the ${kind.label.lowercase()}")
        } finally {
            busy.value = false
        }
    }
}

/** The result of a connection check: an icon in a tinted circle, a title and a line. */
@Composable
internal fun LinkedInOutcome(icon: Icon, title: String, body: String, tint: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A 36dp circle filled with the tint at 15% alpha, with the icon in the full tint.
        Box(Modifier.size(36.dp).background(tint.copy(alpha = 0.15f), CircleShape), contentAlignment = Alignment.Center) {
            IconView(icon, 18.dp, color = tint)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
            Text(body, style = Type.sans(13.sp, color = Palette.secondary))
        }
    }
}

/**
 * Sends the connection request with the note. Already connected or already sent shows that outcome
 * and completes the task once; a sent request is stored on the contact and completes the task.
 */
internal fun linkedInConnect(
    urn: String,
    task: TaskItem,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    note: MutableState<String>,
    status: MutableState<String>,
    autoCompleted: MutableState<Boolean>,
    actions: TaskPaneActions,
) {
    // Ignores taps while a request is in flight.
    if (sending.value) return
    sending.value = true
    scope.launch {
        // A blank note is sent as null.
        val text = note.value.trim().ifEmpty { null }
        // A thrown error becomes a failed ConnectResult carrying its message, so the when below
        // handles it like any failure.
        val res = runCatching { TasksService.sendConnectionRequest(urn, text) }
            .getOrElse { TasksService.ConnectResult(false, false, false, it.message) }
        // Cleared before branching, so the button works again whatever the outcome.
        sending.value = false
        val contactId = task.contactId
        // The checks run in order: already connected, then already sent, then sent now.
        when {
            res.alreadyConnected -> status.value = "connected"
            res.alreadySent -> status.value = "pending"
            res.ok -> {
                // Stored on the contact only when the task has one. A failed store is swallowed,
                // and status still becomes pending.
                if (contactId != null) runCatching { TasksService.persistConnection(urn, contactId, "pending", text) }
                Toasts.show("Connection request sent")
                status.value = "pending"
            }
            else -> {
                // A failure returns early, so the task is not completed.
                Toasts.error(res.error ?: "Failed to send the request")
                return@launch
            }
        }
        // autoCompleted makes complete() run only once per holder, even across repeated connect
        // attempts.
        if (!autoCompleted.value) {
            autoCompleted.value = true
            actions.complete()
        }
    }
}

/** The pane's dark full-width button with an optional leading icon. */
@Composable
internal fun InkButton(label: String, enabled: Boolean = true, minHeight: Dp = 50.dp, icon: Icon? = null, onClick: () -> Unit) {
    // Corners of half minHeight make a capsule at the minimum height. A disabled button is dimmed
    // to 40% and passes enabled to tap.
    Row(
        Modifier.fillMaxWidth().heightIn(min = minHeight)
            .background(Palette.ink, ContinuousShape(minHeight / 2))
            .alpha(if (enabled) 1f else 0.4f)
            .tap(enabled = enabled) { onClick() }
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional icon and the label are centred together as one group.
        icon?.let { IconView(it, 16.dp, color = Palette.onInk) }
        Text(label, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.onInk))
    }
}

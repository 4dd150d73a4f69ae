/*
 * Renders two bottom sheets for the brief: a writing sheet that edits a seeded text and hands it
 * to a callback, and a history sheet that fetches earlier versions once and lists them. The
 * history sheet holds three pieces of state: the fetched list, a failure flag, and null for still
 * loading. It picks a message, a skeleton or a list from these. Each row goes to VersionView,
 * which gets two flags from its position: whether the row is the first one, and whether its date
 * differs from the row above.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.TextField
import company.thetool.everything.ui.kit.Type

/**
 * The sheet for writing one thing back to the brief: an edit of a line ([seed] is the line as it
 * reads) or a note to the agent. [onAct] gets the text when [action] is tapped; the sheet then closes.
 */
@Composable
internal fun BriefWritingSheet(
    open: Boolean,
    title: String,
    eyebrow: String? = null,
    hint: String? = null,
    placeholder: String,
    action: String,
    seed: String,
    onDismiss: () -> Unit,
    onAct: (String) -> Unit,
) {
    // When closed, nothing below is composed, so the remembered text is forgotten and reopening
    // starts again from the seed.
    if (!open) return
    // A new seed (another line opened) starts the text over.
    var text by remember(seed) { mutableStateOf(seed) }
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        SheetHeader(title, onClose = onDismiss)
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A blank eyebrow is skipped entirely.
            eyebrow?.takeIf { it.isNotBlank() }?.let {
                Text(it, maxLines = 3, style = Type.sans(13.sp, color = Palette.secondary))
            }
            // Unlike the eyebrow, a non-null hint is shown even when it is blank.
            hint?.let { Text(it, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.5f))) }
            TextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
                placeholder = placeholder,
                mini = false,
            )
            Row {
                Spacer(Modifier.weight(1f))
                // Blank or whitespace-only text does nothing and the sheet stays open. Otherwise
                // onAct gets the text before onDismiss runs.
                StickerButton(action, onClick = {
                    if (text.isNotBlank()) {
                        onAct(text)
                        onDismiss()
                    }
                })
            }
        }
    }
}

/** Earlier versions of the brief, newest first, with a date header where the date changes. */
@Composable
internal fun BriefHistorySheet(onDismiss: () -> Unit) {
    // Null means not loaded yet, which is kept apart from an empty list that was loaded.
    var versions by remember { mutableStateOf<List<BriefVersion>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the fetch runs once each time the sheet enters composition. Any thrown
    // error sets failed and leaves versions null.
    LaunchedEffect(Unit) {
        runCatching { BriefService.versions() }
            .onSuccess { versions = it }
            .onFailure { failed = true }
    }
    StandardSheet(onDismiss = onDismiss) {
        SheetHeader("Previous briefs", onClose = onDismiss)
        val list = versions
        // The failure check comes first, so a failed load shows its message rather than the
        // endless skeleton that the null list would select.
        when {
            failed -> Text("Could not load earlier briefs.", Modifier.padding(Metrics.gutter), style = Type.sans(14.sp, color = Palette.secondary))
            list == null -> Box(Modifier.padding(Metrics.gutter)) { SectionsSkeleton() }
            list.isEmpty() -> Text("No earlier briefs yet.", Modifier.padding(Metrics.gutter), style = Type.sans(14.sp, color = Palette.secondary))
            else -> LazyColumn(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
                // Version ids serve as row keys, so they must be unique within the list, and every
                // row shares one content type.
                items(list.size, BriefHistoryKey({ _, v -> (v as BriefVersion).id }, list), BriefHistoryContentType(list)) { index ->
                    val v = list[index]
                    // A header shows on the first row and wherever the date changes. For example,
                    // dates A, A, B put headers on rows 0 and 2.
                    VersionView(v, index == 0, index == 0 || list[index - 1].briefDate != v.briefDate)
                }
            }
        }
    }
}

/** One version in the history: its digest, under a date header when [showDate]. */
@Composable
internal fun VersionView(version: BriefVersion, latest: Boolean, showDate: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (showDate) {
            Text(
                version.briefDate?.let { shortBriefDate(it) } ?: "Undated",
                modifier = Modifier.padding(top = 10.dp),
                style = Type.sans(11.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = 0.55f)).copy(letterSpacing = 1.2.sp),
            )
        }
        // A latest revision 3 with status "draft" reads "Latest · Revision 3 · draft". A "ready"
        // status adds nothing.
        Text(
            (if (latest) "Latest · " else "") + "Revision ${version.revision}" +
                (if (version.status != "ready") " · ${version.status}" else ""),
            style = Type.sans(12.sp, color = Palette.secondary),
        )
        if (version.headline.isNotBlank()) Text(version.headline, style = Type.sans(14.sp, color = Palette.ink))
        val dot = Palette.ink.copy(alpha = 0.35f)
        (version.todos + version.moving + version.week + version.waiting).forEach { DotLine(it, dot) }
        // Every version except the first gets a hairline under it.
        if (!latest) Box(Modifier.padding(top = 4.dp)) { company.thetool.everything.ui.kit.Hairline() }
    }
}


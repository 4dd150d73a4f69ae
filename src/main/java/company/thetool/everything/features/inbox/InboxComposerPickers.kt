/*
 * Two composer sheets: an emoji grid grouped by category, and a follow-up sheet. The follow-up
 * sheet either removes an armed follow-up or stages a new due time on the composer tools. The
 * staging rows only call stageFollowUp and then close the sheet.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.PrimaryCapsule
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDateTime

/** The emoji catalog by category; a tap hands the emoji to [onPick]. */
@Composable
fun EmojiPickerContent(onPick: (String) -> Unit) {
    // The sheet stops growing at 460dp; past that the grid scrolls.
    Column(Modifier.fillMaxWidth().heightIn(max = 460.dp)) {
        SheetHeader("Emoji")
        // Eight fixed columns. Each category adds a header spanning the whole row, then one cell
        // per emoji.
        LazyVerticalGrid(GridCells.Fixed(8), Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            EmojiCatalog.categories.forEach { category ->
                item(key = "h:" + category.id, span = { GridItemSpan(maxLineSpan) }) { EmojiCategoryHeader(category) }
                items(category.entries.size, contentType = EmojiGridContentTypeAt(EmojiGridDefaultKey, category.entries)) { i -> EmojiPickerItem(category.entries, i, onPick) }
            }
        }
    }
}

/** Follow-up: the task type and when it falls due; staged now, armed when the reply is sent. */
@Composable
fun InboxFollowUpContent(tools: InboxComposerTools, onDismiss: () -> Unit) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        SheetHeader("Follow up", onDismiss)
        // With a follow-up already armed, the sheet offers only its removal, and return@Column
        // keeps the staging rows from being drawn.
        tools.followUpArmed?.let { armed ->
            val busy = remember { mutableStateOf(false) }
            SheetRow(label = "Remove follow-up", detail = InboxTaskTypes.label(armed.taskType), color = Palette.danger) {
                // busy blocks a second launch while removal runs. This sheet never clears it;
                // InboxFollowUpRemoval receives it.
                if (!busy.value) { busy.value = true; scope.launch { InboxFollowUpRemoval(tools, onDismiss, busy).run() } }
            }
            return@Column
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Type: ${InboxTaskTypes.label(tools.followUpType)}", style = Type.sans(14.sp, color = Palette.secondary))
        }
        listOf("In 1 day" to 1L, "In 3 days" to 3L, "In a week" to 7L).forEach { (label, days) ->
            val due = LocalDateTime.now().plusDays(days).withHour(9).withMinute(0).withSecond(0).withNano(0)
            // The row shows only the date as detail. The tap stages the full time, with null as
            // the second argument.
            SheetRow(label = label, detail = due.toLocalDate().toString()) { tools.stageFollowUp(due, null); onDismiss() }
        }
        // Shown only once a due time is staged; staging null for both arguments clears it.
        if (tools.followUpDue != null) SheetRow(label = "Clear follow-up", color = Palette.danger) { tools.stageFollowUp(null, null); onDismiss() }
    }
}

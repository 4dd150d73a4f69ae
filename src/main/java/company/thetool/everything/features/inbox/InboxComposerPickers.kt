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
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDateTime

/** GIF search: results from [InboxComposerService.gifs]; a tap downloads the GIF and stages it. */
@Composable
fun GifSheetContent(scope: CoroutineScope, convo: InboxConversation, tools: InboxComposerTools, onClose: () -> Unit) {
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<GiphyResult>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(query) {
        if (query.isNotEmpty()) delay(300L)
        runCatching { InboxComposerService.gifs(query, false, 0) }
            .onSuccess { results = it.results; error = null }
            .onFailure { error = it.message ?: "Couldn't load GIFs" }
    }
    Column(Modifier.fillMaxWidth().heightIn(min = 320.dp)) {
        SheetHeader("GIFs", onClose)
        PlainField(query, { query = it }, placeholder = "Search GIFs", modifier = Modifier.fillMaxWidth().padding(16.dp))
        error?.let { Text(it, Modifier.padding(16.dp), style = Type.sans(14.sp, color = Palette.secondary)) }
        LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(results.orEmpty(), key = { it.id }) { g ->
                val ratio = if ((g.previewWidth ?: 0.0) > 0 && (g.previewHeight ?: 0.0) > 0) (g.previewWidth!! / g.previewHeight!!).toFloat() else 1f
                Box(Modifier.fillMaxWidth().aspectRatio(ratio).clickable {
                    onClose()
                    scope.launch {
                        runCatching { InboxComposerService.downloadGif(g) }
                            .onSuccess { tools.stage(it) }
                            .onFailure { tools.say(it.message ?: "Couldn't load the GIF", true) }
                    }
                }) { RemoteImage(g.preview, Modifier.fillMaxWidth().aspectRatio(ratio)) }
            }
        }
    }
}

private val quickEmoji = listOf(
    "😀", "😂", "😊", "😍", "🤔", "😅", "😢", "😮", "😎", "🙏", "👍", "👎", "👏", "🙌", "💪", "🎉",
    "❤️", "🔥", "✅", "❌", "⭐", "🚀", "💡", "📅", "📞", "📧", "💼", "🤝", "👀", "😴", "🤷", "👋",
)

/** A grid of emoji; a tap hands the emoji to [onPick]. */
@Composable
fun EmojiPickerContent(onPick: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        SheetHeader("Emoji")
        LazyVerticalGrid(GridCells.Fixed(8), Modifier.fillMaxWidth().padding(12.dp)) {
            items(quickEmoji) { e ->
                Box(Modifier.aspectRatio(1f).clickable { onPick(e) }, contentAlignment = Alignment.Center) {
                    Text(e, fontSize = 24.sp)
                }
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
        tools.followUpArmed?.let { armed ->
            SheetRow(label = "Remove follow-up", detail = InboxTaskTypes.label(armed.taskType), color = Palette.danger) {
                scope.launch { tools.removeFollowUp(); onDismiss() }
            }
            return@Column
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Type: ${InboxTaskTypes.label(tools.followUpType)}", style = Type.sans(14.sp, color = Palette.secondary))
        }
        listOf("In 1 day" to 1L, "In 3 days" to 3L, "In a week" to 7L).forEach { (label, days) ->
            val due = LocalDateTime.now().plusDays(days).withHour(9).withMinute(0).withSecond(0).withNano(0)
            SheetRow(label = label, detail = due.toLocalDate().toString()) { tools.stageFollowUp(due, null); onDismiss() }
        }
        if (tools.followUpDue != null) SheetRow(label = "Clear follow-up", color = Palette.danger) { tools.stageFollowUp(null, null); onDismiss() }
    }
}

/** Email recipients: the To and Cc addresses, comma separated. */
@Composable
fun InboxRecipientsContent(tools: InboxComposerTools, close: () -> Unit) {
    var to by remember { mutableStateOf(tools.to.joinToString(", ")) }
    var cc by remember { mutableStateOf(tools.cc.joinToString(", ")) }
    fun split(s: String) = s.split(',', ';', ' ').map { it.trim() }.filter { it.contains('@') }
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SheetHeader("Recipients", close)
        PlainField(to, { to = it }, placeholder = "To", modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        PlainField(cc, { cc = it }, placeholder = "Cc", modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        PrimaryCapsule("Done", modifier = Modifier.padding(horizontal = 16.dp)) {
            tools.to = split(to); tools.cc = split(cc); close()
        }
    }
}

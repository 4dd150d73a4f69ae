/*
 * Shows a searchable picker panel over the items held by SlashLibrary and hands the tapped item to
 * onPick. A lowercase substring filter narrows the items. Only kinds with at least one match get a
 * section. Tapping a pill moves that section to the top of the list without hiding the others.
 * Recomposition follows the library's state flow, so results appear once load() fills it.
 */
package company.thetool.everything.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

/** Slash-library menu: one panel with an inline search, section pills and a sectioned icon list of
 * templates, snippets, videos and meeting recordings. */
@Composable
fun SlashMenu(query: String, onPick: (SlashItem) -> Unit) {
    // Collected as Compose state, so each new list emitted by SlashLibrary.items recomposes the
    // panel and reruns the filter below.
    val items by SlashLibrary.items.collectAsState()
    // Text typed into the panel's own search field; while empty, the caller's query is used.
    var typedQuery by remember { mutableStateOf("") }
    // Null means no pill has been tapped yet; the list keeps its default section order and the
    // first pill draws as selected.
    var activeSection by remember { mutableStateOf<SlashItem.Kind?>(null) }
    // May be null when no dismiss handler is provided, in which case the close button does
    // nothing.
    val dismiss = LocalPanelDismiss.current
    // Keyed on Unit, so load() runs once each time the menu enters composition, not on every query
    // change.
    LaunchedEffect(Unit) { SlashLibrary.load() }
    // Example: with typedQuery empty and query " Demo ", the needle is "demo"; once anything is
    // typed, the caller's query is ignored.
    val needle = typedQuery.ifEmpty { query }.trim().lowercase()
    // Case-insensitive substring match on label or detail; an empty needle keeps every item in
    // library order.
    val matches = if (needle.isEmpty()) items else items.filter {
        it.label.lowercase().contains(needle) || it.detail.lowercase().contains(needle)
    }
    // Kind, section heading, pill label.
    val sections = listOf(
        Triple(SlashItem.Kind.Template, "Templates", "Templates"),
        Triple(SlashItem.Kind.Snippet, "Snippets", "Snippets"),
        Triple(SlashItem.Kind.Video, "Videos", "Videos"),
        Triple(SlashItem.Kind.Meeting, "Meeting recordings", "Meetings"),
    ).filter { (kind, _, _) -> matches.any { it.kind == kind } }
    // One panel: the search row, then the section pills, then a single grouped list.
    Column(
        Modifier
            .width(min(420, LocalConfiguration.current.screenWidthDp - 32).dp),
    ) {
        // Search row: `searchFill` capsule with magnifier and the PlainField, then a 34dp close button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The panel is min(420, screen width − 32) dp wide, e.g. 328dp on a 360dp screen.
            // weight(1f) lets this capsule take whatever width the 34dp close button leaves.
            Row(
                Modifier.weight(1f).padding(start = 10.dp, end = 4.dp, top = 10.dp, bottom = 6.dp).height(38.dp)
                    .clip(capsule).background(Palette.searchFill)
                    .border(1.dp, Palette.ink.copy(alpha = 0.12f), capsule).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                IconView(Icon.search, 15.dp, tint = Palette.secondary)
                // Enter picks the first match in library order, which may sit in a different
                // section from the one shown on top.
                PlainField(
                    typedQuery, { typedQuery = it }, "Search...", Modifier.weight(1f),
                    onDone = { matches.firstOrNull()?.let(onPick) },
                )
            }
            // The 34dp box gives the small 14dp icon a larger tap target; the semantics label
            // names it for accessibility services.
            Box(
                Modifier.padding(top = 4.dp, end = 8.dp).size(34.dp).tap { dismiss?.invoke() }.semanticsLabel("Close"),
                contentAlignment = Alignment.Center,
            ) { IconView(Icon.x, 14.dp, tint = Palette.ink.copy(alpha = 0.6f)) }
        }
        // With only one section there is nothing to choose between, so the pills and their divider
        // are skipped.
        if (sections.size > 1) {
            // Section pills; with no pick yet, the first section shows as selected.
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp).padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top,
            ) {
                // Tapping only reorders the list below; the pill set itself comes from sections
                // and never changes order.
                sections.forEach { (kind, _, pill) ->
                    val on = (activeSection ?: sections.first().first) == kind
                    val colour = if (on) Palette.ink else Palette.ink.copy(alpha = 0.6f)
                    Box(
                        Modifier.height(28.dp).clip(capsule).background(if (on) Palette.ink.copy(alpha = 0.08f) else Color.Transparent)
                            .tap { activeSection = kind }.padding(horizontal = 11.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text(pill, style = Type.sans(12.sp, FontWeight.Medium, color = colour)) }
                }
            }
            Hairline()
        }
        // The list grows to at most 360dp and then scrolls inside the panel.
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()).padding(vertical = 6.dp)) {
            // When matches is empty, sections is empty too, so only this placeholder or message is
            // drawn.
            if (matches.isEmpty()) {
                // An empty library is treated as still loading and shows four skeleton rows
                // instead of "No matches".
                if (items.isEmpty()) SkelPanelRows(4)
                else Text("No matches", Modifier.padding(14.dp), style = Type.sans(13.sp, color = Palette.secondary))
            }
            // The picked section leads and the rest follow; no section is filtered out.
            val ordered = if (activeSection == null) sections
                else sections.sortedWith(compareBy { it.first != activeSection })
            // compareBy on a Boolean sorts false before true, and sortedWith is stable. Example:
            // with Video picked, the order becomes Videos, Templates, Snippets, Meeting
            // recordings.
            ordered.forEach { (kind, heading, _) ->
                Text(
                    heading,
                    Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 4.dp),
                    style = Type.sans(11.sp, FontWeight.Medium, color = Palette.secondary),
                )
                // Videos and meetings are capped at 12 rows, the other kinds at 40.
                matches.filter { it.kind == kind }.take(if (kind == SlashItem.Kind.Video || kind == SlashItem.Kind.Meeting) 12 else 40).forEach { item ->
                    Row(
                        Modifier.fillMaxWidth().tap(haptic = false, pressedAlpha = 1f) { Haptic.selection(); onPick(item) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Fixed 34×22 thumb; falls back to a kind icon when there is no thumbnail.
                        Box(Modifier.width(34.dp).height(22.dp).clip(ContinuousShape(5.dp)), contentAlignment = Alignment.Center) {
                            // A faint fill sits under the remote image, so the thumb area is
                            // tinted wherever the image itself draws nothing.
                            if (item.thumbnail != null) {
                                Box(Modifier.matchParentSize().background(Palette.ink.copy(alpha = 0.06f)))
                                RemoteImage(item.thumbnail, Modifier.matchParentSize())
                            } else {
                                // The when covers every Kind listed in sections, so each item
                                // without a thumbnail gets an icon.
                                IconView(when (item.kind) {
                                    SlashItem.Kind.Template -> Icon.file
                                    SlashItem.Kind.Snippet -> Icon.message
                                    SlashItem.Kind.Video -> Icon.video
                                    SlashItem.Kind.Meeting -> Icon.play
                                }, 14.dp, tint = Palette.ink.copy(alpha = 0.55f))
                            }
                        }
                        // Width is capped at 320dp and each line is limited to one row, so long
                        // labels cannot stretch a row.
                        Column(Modifier.widthIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Text(item.label, style = Type.sans(14.sp, FontWeight.Medium, color = Palette.ink), maxLines = 1)
                            // Items without detail text show only the label line.
                            if (item.detail.isNotEmpty()) {
                                Text(item.detail, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}

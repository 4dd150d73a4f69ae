/*
 * Renders the member limits section body as a Compose column: a search and filter bar on top, then
 * a bordered list with a sort header and one row per visible member. The search text, filter set,
 * picker open flag and sort direction all live in MutableState objects passed in by the caller,
 * and this code only reads and writes them. `visible` arrives already computed, so nothing here
 * filters or sorts members. Row edits leave through per-row callbacks that pass `onChange`, the
 * full `members` list, `scope`, `reload` and the member id to setLocked or setLimit.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope

/** Body of the member limits section: search and filter bar, sortable header and one row per visible member. */
@Composable
internal fun ColumnScope.LimitsSectionContent(
    search: MutableState<String>,
    filters: MutableState<Set<String>>,
    filtering: MutableState<Boolean>,
    visible: List<MemberLimit>,
    members: List<MemberLimit>,
    ascending: MutableState<Boolean>,
    onChange: (List<MemberLimit>) -> Unit,
    scope: CoroutineScope,
    reload: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each keystroke writes straight into the shared search state, so the caller sees
            // every change.
            SearchField(
                value = search.value,
                onValueChange = { search.value = it },
                placeholder = "Search members...",
                modifier = Modifier.weight(1f),
                40.dp,
            )
            // This Box holds both the round filter button and its picker in one slot of the row.
            Box {
                // The fill and the icon alpha both depend on whether any filter is set. With an
                // empty set the button uses ground and 0.7 ink alpha; with one or more filters it
                // uses oat and full alpha. A tap only sets filtering to true, and the picker's
                // onClose sets it back.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(if (filters.value.isEmpty()) Palette.ground else Palette.oat)
                        .border(1.dp, Palette.hairline, CircleShape)
                        .tap { filtering.value = true }
                        .semanticsLabel("Filter"),
                    contentAlignment = Alignment.Center,
                ) {
                    IconView(
                        SG.sliders,
                        16.dp,
                        tint = Palette.ink.copy(if (filters.value.isEmpty()) 0.7f else 1f),
                    )
                }
                // The picker gets the whole filter set as its selection with multi enabled. Each
                // pick hands the option id and the filters state to toggle, so the selection is
                // held in the shared state rather than in the picker.
                GlassPicker(
                    open = filtering.value,
                    onClose = { filtering.value = false },
                    options = filterOptions,
                    selected = filters.value,
                    multi = true,
                    groupLabel = "filter",
                    onSelect = { toggle(filters, it.id) },
                )
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(ContinuousShape(12.dp))
                .background(Palette.ground)
                .border(1.dp, Palette.hairline, ContinuousShape(12.dp)),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .background(Palette.card)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The handler plays its own selection haptic.
                Row(
                    Modifier.tap(haptic = false) {
                        // Because tap is called with haptic = false, this explicit call is the
                        // only haptic for the header tap.
                        Haptic.selection()
                        // Flipping ascending turns the arrow below: 0 degrees while ascending, 180
                        // degrees once it is false.
                        ascending.value = !ascending.value
                    },
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Member", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
                    IconView(
                        Icon.arrowUp,
                        11.dp,
                        Modifier.rotate(if (ascending.value) 0f else 180f),
                        Palette.secondary,
                    )
                }
                // The weighted spacer takes all the leftover width, which pins the Enrichment
                // label to the right edge.
                Spacer(Modifier.weight(1f))
                Text("Enrichment", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
            }
            // A half-dp hairline separates the header from the rows or from the empty message.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(Palette.hairline),
            )
            // The empty text depends on `members`. With no members at all it says none exist yet.
            // With 5 members and 0 visible, it says the filters excluded them all.
            if (visible.isEmpty()) {
                Text(
                    if (members.isEmpty()) "No members yet." else "No members match these filters.",
                    Modifier.fillMaxWidth().padding(vertical = 32.dp),
                    textAlign = TextAlign.Center,
                    style = Type.sans(12.sp, color = Palette.secondary),
                )
            } else {
                // A divider is drawn only before rows after the first, so 3 rows get 2 dividers
                // and there is no line at the bottom.
                visible.forEachIndexed { i, m ->
                    if (i > 0) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(0.5.dp)
                                .background(Palette.hairline),
                        )
                    }
                    // The remember keys cover every captured value. The lambda keeps its identity
                    // across recompositions, but it is rebuilt as soon as `members` or any other
                    // input changes. Otherwise it would keep calling setLocked with an outdated
                    // list.
                    val onLocked =
                        remember(onChange, members, scope, reload, m) {
                            { locked: Boolean -> setLocked(onChange, members, scope, reload, m.id, locked) }
                        }
                    // This works the same way for limit edits: the field name and the raw typed
                    // text are forwarded unchanged, and nothing is parsed here.
                    val onLimit =
                        remember(onChange, members, scope, reload, m) {
                            { field: String, raw: String -> setLimit(onChange, members, scope, reload, m.id, field, raw) }
                        }
                    // Keyed by member, so a typed limit stays on its member's row when the rows are sorted or filtered.
                    key(m.id) { LimitRow(m, onLocked, onLimit) }
                }
            }
        }
    }
}

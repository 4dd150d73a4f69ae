/*
 * Builds the sequences list screen: a page with a New sequence action, pull-to-refresh content,
 * and two sheets, one for filters and one for creating a sequence. Every part reads and writes the
 * shared SeqListStore. The screen holds small pieces of UI state and passes the MutableState
 * objects themselves into PullRefreshContent, so the helper composables in this file and the
 * sheets below share the same flags. Loads run on first composition, on each change of
 * SeqListStore.saves and on pull-to-refresh. The create sheet hands the new sequence's id to
 * openEditor, and each HomeCard keeps its corner-action flag in a CornerSwipeState remembered per
 * key.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.EmptyState
import company.thetool.everything.ui.kit.ErrorState
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.OatField
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** The sequences home (the feature's entry). */
@Composable
fun SequencesScreen() = SequencesListScreen()

/** The list of sequences: search, filters, list or kanban cards, create. */
@Composable
fun SequencesListScreen() {
    val nav = LocalNav.current
    // The shared instance, so the search, view and filters set by the helpers below are the values
    // this screen's loads and sheets see.
    val store = remember { SeqListStore.shared }
    val scope = rememberCoroutineScope()
    val searching = remember { mutableStateOf(false) }
    val filtersOpen = remember { mutableStateOf(false) }
    val createOpen = remember { mutableStateOf(false) }
    val tagsFor = remember { mutableStateOf<String?>(null) }
    val openRow = remember { mutableStateOf<String?>(null) }
    // Keyed on the saves counter, so the effect runs once when first composed and again after
    // every change of that counter. A change cancels any load still running in the effect and
    // starts a new one.
    LaunchedEffect(SeqListStore.saves.intValue) { loadSequences(store) }
    Page(
        title = "Sequences",
        actions = listOf(PageBarAction(label = "New sequence", icon = Icon.plus, run = { createOpen.value = true })),
    ) { padding ->
        PullRefresh(onRefresh = { loadSequences(store) }, topInset = padding.calculateTopPadding()) {
            // The same MutableState objects go down to the content, so a tap deep in the list that
            // sets filtersOpen or createOpen opens the sheets composed below.
            PullRefreshContent(padding, scope, nav, store, searching, filtersOpen, createOpen, tagsFor, openRow)
        }
    }
    // The sheets sit outside Page and are composed only while their flag is true. Their dismiss
    // callback clears the flag, which removes them.
    if (filtersOpen.value) SeqFiltersSheet(store) { filtersOpen.value = false }
    // onCreated receives the new sequence's id, and the editor route is pushed on top of this
    // screen.
    if (createOpen.value) SeqCreateSheet(onDismiss = { createOpen.value = false }) { id -> nav.openEditor(id) }
}

/** Opens the builder of sequence [id]. */
fun AppNav.openEditor(id: String) = push("/sequences/$id/edit")

/** A sequence that has left draft (it can be archived). */
val SeqListItem.isPublished: Boolean get() = status != "draft"

/** Archives [seq], or brings an archived one back as a draft. */
suspend fun SeqListStore.toggleArchive(seq: SeqListItem) = coroutineScope {
    // coroutineScope supplies the scope that updateStatus needs and returns only once the children
    // started in it finish. Example: "archived" becomes "draft", while "draft" or any other status
    // becomes "archived".
    updateStatus(this, seq.id, if (seq.status == "archived") "draft" else "archived")
}

/**
 * One row with the search field, which takes all width left over by weight(1f), and the List/Cards
 * switch.
 */
@Composable
internal fun ListHeader(searching: MutableState<Boolean>, store: SeqListStore) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SeqSearchField("Search sequences", store.search, Modifier.weight(1f)) {
            store.search = it
            // Typing writes the text to the store and sets searching; clearing the text back to
            // empty resets searching to false.
            searching.value = it.isNotEmpty()
        }
        // Each pair maps a ViewMode to its label, and the chosen ViewMode goes to chooseView.
        SeqSegmented(
            listOf(SeqListStore.ViewMode.Table to "List", SeqListStore.ViewMode.Kanban to "Cards"),
            store.view, compact = true,
        ) { store.chooseView(it) }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FilterBar(store: SeqListStore, filtersOpen: MutableState<Boolean>) {
    // Shows the Filters button with the store's filter count. The Clear link appears only while
    // the store reports filters.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SeqFiltersButton(store.filterCount) { filtersOpen.value = true }
        if (store.hasFilters) {
            Text(
                "Clear", Modifier.tap { store.clearFilters() },
                style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary),
            )
        }
    }
}

/** Status, tag and range filters. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SeqFiltersSheet(store: SeqListStore, onDismiss: () -> Unit) {
    // Sheet content, top to bottom: status chips, an optional tag section, then the min/max fields
    // for steps and enrolled counts. Every control writes straight to the store, so Done only
    // closes the sheet.
    StandardSheet(onDismiss) {
        Column(Modifier.padding(Metrics.gutter), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SeqCaption("Status")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                with(SeqListStatusFilterChips(store)) { Content() }
            }
            // data is null before a load has filled it, and orEmpty turns that into an empty list,
            // which hides the whole tag section.
            val tags = store.data?.tags.orEmpty()
            if (tags.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SeqCaption("Tags", Modifier.weight(1f))
                    // false means the chosen tags are included, true means they are excluded.
                    SeqSegmented(listOf(false to "Include", true to "Exclude"), store.tagExclude, compact = true) { store.tagExclude = it }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    with(SeqListTagFilterChips(tags, store)) { Content() }
                }
            }
            SeqCaption("Steps")
            RangeFields(store.stepsMin, store.stepsMax, { store.stepsMin = it }, { store.stepsMax = it })
            SeqCaption("Enrolled")
            RangeFields(store.enrolledMin, store.enrolledMax, { store.enrolledMin = it }, { store.enrolledMax = it })
            OatButton(title = "Done", onClick = onDismiss)
        }
    }
}

/**
 * Two number fields side by side. A null bound shows as an empty field.
 */
@Composable
private fun RangeFields(min: Int?, max: Int?, setMin: (Int?) -> Unit, setMax: (Int?) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Text that does not parse as an Int sets null. Typing "12a" clears the bound and the
        // field then shows empty, while "-3" is kept as -3.
        OatField(min?.toString() ?: "", { setMin(it.toIntOrNull()) }, Modifier.weight(1f), placeholder = "Min")
        OatField(max?.toString() ?: "", { setMax(it.toIntOrNull()) }, Modifier.weight(1f), placeholder = "Max")
    }
}

/** The new-sequence form. */
@Composable
private fun SeqCreateSheet(onDismiss: () -> Unit, onCreated: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Form state lives inside the sheet, so closing and reopening it starts from an empty form.
    val name = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    StandardSheet(onDismiss) {
        Column(Modifier.padding(Metrics.gutter), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("New sequence", style = Type.sans(18.sp, FontWeight.SemiBold, Palette.ink))
            OatField(name.value, { name.value = it }, label = "Name", placeholder = "e.g. Q3 outbound")
            OatField(desc.value, { desc.value = it }, label = "Description", placeholder = "Optional")
            error.value?.let { Text(it, style = Type.sans(12.sp, color = Palette.danger)) }
            // creating is set before the coroutine starts, so the button is disabled at once and a
            // second tap cannot launch a second create. The state objects themselves go to
            // createSequence, which can write error and creating and call onDismiss and onCreated.
            OatButton(
                title = if (creating.value) "Creating…" else "Create",
                enabled = name.value.isNotBlank() && !creating.value,
                onClick = {
                    creating.value = true
                    scope.launch { createSequence("contact_outreach", name, desc, error, creating, onDismiss, onCreated) }
                },
            )
        }
    }
}

/**
 * Empty state for a workspace with no sequences. Its button raises the same createOpen flag that
 * the page action uses.
 */
@Composable
internal fun NoSequences(createOpen: MutableState<Boolean>) {
    EmptyState(
        icon = Icon.navSequences,
        title = "No sequences yet",
        body = "Create a sequence to reach people step by step.",
        action = { OatButton(title = "New sequence", onClick = { createOpen.value = true }) },
    )
}

/**
 * Shown when filters hide every sequence. Its button resets the filters through the store.
 */
@Composable
internal fun NoMatches(store: SeqListStore) {
    EmptyState(
        icon = Icon.search,
        title = "No matching sequences",
        body = "Try other filters.",
        action = { OatButton(title = "Clear filters", onClick = { store.clearFilters() }) },
    )
}

@Composable
internal fun SectionLabel(text: String) {
    SeqCaption(text, Modifier.padding(start = Metrics.gutter, end = Metrics.gutter, top = 14.dp, bottom = 8.dp))
}

/**
 * A null failure shows an empty message. Retry calls load in this composable's scope, so the call
 * is cancelled if the message leaves composition.
 */
@Composable
internal fun FailureMessage(store: SeqListStore) {
    val scope = rememberCoroutineScope()
    ErrorState(store.failure ?: "", onRetry = { scope.launch { store.load() } })
}

/**
 * A pulsing card with two placeholder lines, 160 and 220 dp wide.
 */
@Composable
internal fun SkeletonCard() {
    SkeletonPulse(Modifier.padding(horizontal = Metrics.gutter, vertical = 6.dp)) {
        SeqCard {
            SkelLine(width = 160.dp)
            Box(Modifier.height(8.dp))
            SkelLine(width = 220.dp)
        }
    }
}

/** A corner action on a kanban card. */
class CornerAction(
    val label: String,
    val icon: Icon,
    val tint: Color,
    val enabled: Boolean,
    val onClick: () -> Unit,
)

/** Whether a card's corner actions are showing; one per card key. */
class CornerSwipeState(val key: String) {
    /**
     * Starts closed. Because this is snapshot state, flipping it recomposes the card that reads
     * it.
     */
    val open = mutableStateOf(false)
}

/**
 * Keyed on key, so a different key gives a fresh, closed state while the same key keeps the state
 * across recompositions.
 */
@Composable
fun rememberCornerSwipeState(key: String): CornerSwipeState = remember(key) { CornerSwipeState(key) }

/** A sequence card: icon, name, status, tags and counts; a tap runs [onOpen], else opens the sequence's page. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HomeCard(
    sequence: SeqListItem,
    swipeState: CornerSwipeState,
    editAction: CornerAction? = null,
    archiveAction: CornerAction? = null,
    onOpen: (() -> Unit)? = null,
    onArchive: (() -> Unit)? = null,
    onTagTap: () -> Unit,
    tagsEditor: (@Composable () -> Unit)? = null,
    showEyebrow: Boolean = true,
    showDate: Boolean = true,
    showTemplateChip: Boolean = true,
) {
    // A card whose Edit is a corner action (the cards view) opens the sequence's page.
    val nav = LocalNav.current
    // Without onOpen, a tap pushes the sequence's page route.
    val open = onOpen ?: { nav.push("/sequences/${sequence.id}") }
    SeqCard(
        Modifier.padding(vertical = 5.dp).tap(onClick = open),
    ) {
        if (showEyebrow) {
            // The eyebrow line shows only when an owner with a full name is present.
            sequence.owner?.fullName?.let { Text(it, style = Type.sans(11.sp, color = Palette.secondary)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            SeqSequenceIcon(sequence.iconUrl, sequence.iconKey, sequence.iconColor)
            Column(Modifier.weight(1f)) {
                Text(
                    sequence.name, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                SeqStatusDot(sequence.status)
            }
            // The more button appears only when at least one action exists. It toggles the same
            // flag that shows the action row.
            if (editAction != null || archiveAction != null || onArchive != null) {
                Box(Modifier.size(28.dp).tap { swipeState.open.value = !swipeState.open.value }, contentAlignment = Alignment.Center) {
                    IconView(Icon.more, 16.dp, tint = Palette.secondary)
                }
            }
        }
        sequence.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, Modifier.padding(top = 6.dp), style = Type.sans(13.sp, color = Palette.secondary), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        FlowRow(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Tag badges cannot be tapped. The trailing pill runs onTagTap and reads "+ Tag" when
            // the sequence has no tags.
            for (tag in sequence.tags) SeqTagBadge(tag, onClick = null)
            Box(Modifier.tap(onClick = onTagTap)) { SeqPill(if (sequence.tags.isEmpty()) "+ Tag" else "Edit tags") }
        }
        // Any editor the caller passes is placed right under the tag row.
        tagsEditor?.invoke()
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Stat("${sequence.stepCount}", "steps")
            Stat("${sequence.enrolledCount}", "enrolled")
            Stat("${sequence.activeCount}", "active")
            // The replied figure comes from the reply and contacted counts through SeqRate.orDash.
            Stat(SeqRate.orDash(sequence.replyCount, sequence.contactedCount), "replied")
        }
        if (swipeState.open.value) {
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Edit comes first, then Archive, skipping nulls. A tap closes the row before
                // running the action. A disabled action uses the field background and secondary
                // tint, and tap(enabled = false) stops the tap.
                for (a in listOfNotNull(editAction, archiveAction)) {
                    Row(
                        Modifier.background(if (a.enabled) Palette.ink else Palette.field, ContinuousShape(12.dp))
                            .tap(enabled = a.enabled) { swipeState.open.value = false; a.onClick() }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconView(a.icon, 13.dp, tint = if (a.enabled) a.tint else Palette.secondary)
                        Text(a.label, style = Type.sans(13.sp, FontWeight.Medium, if (a.enabled) a.tint else Palette.secondary))
                    }
                }
                // The plain Archive link appears only when onArchive is given without an
                // archiveAction, so Archive never shows twice.
                if (onArchive != null && archiveAction == null) {
                    Text(
                        "Archive", Modifier.tap { swipeState.open.value = false; onArchive() },
                        style = Type.sans(13.sp, FontWeight.Medium, Palette.danger),
                    )
                }
            }
        }
    }
}

@Composable
private fun Stat(value: String, label: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(value, style = Type.sans(13.sp, FontWeight.SemiBold, Palette.ink))
        Text(label, style = Type.sans(12.sp, color = Palette.secondary))
    }
}

/** The tag picker of one card: toggle a workspace tag, or create one by name. */
@Composable
internal fun TagPicker(
    store: SeqListStore,
    scope: CoroutineScope,
    sequence: SeqListItem,
    open: Boolean,
    onDismiss: () -> Unit,
) {
    // When closed, nothing is composed, which is why GlassPicker below always gets open = true.
    if (!open) return
    val tags = store.data?.tags.orEmpty()
    // Ids of the tags already on this card. They form the picker's starting selection and go to
    // the selection handler.
    val selected = sequence.tags.map { it.id }
    GlassPicker(
        open = true,
        onDismiss = onDismiss,
        options = tags.map { PickerOption(id = it.id, label = it.name, color = SeqColors.hex(it.color, 0x6366F1L)) },
        selected = selected.toSet(),
        multi = true,
        title = "Tags",
        searchable = true,
        onSelect = PickerSelectionHandler(tags, store, scope, sequence, selected),
        allowCreate = true,
        onCreate = { name -> store.createTag(scope, sequence.id, name) },
    )
}

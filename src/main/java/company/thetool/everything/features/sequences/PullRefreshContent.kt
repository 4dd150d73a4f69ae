/*
 * Renders the sequences list as a lazy column that starts with a header and then picks a body from
 * the store's state. With data loaded, it shows one of four bodies: an empty-account prompt, a
 * no-match prompt, kanban cards or swipeable rows. With no data, it shows a failure message or
 * skeleton cards. The MutableState parameters are shared with the caller: tagsFor holds the id of
 * the sequence whose tag picker is open, and openRow holds the id of the row that is swiped open.
 * Archive toggles are launched in the supplied coroutine scope.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the pull-to-refresh container on the sequences screen.
@Composable
internal fun BoxScope.PullRefreshContent(
    padding: PaddingValues,
    scope: CoroutineScope,
    nav: AppNav,
    store: SeqListStore,
    searching: MutableState<Boolean>,
    filtersOpen: MutableState<Boolean>,
    createOpen: MutableState<Boolean>,
    tagsFor: MutableState<String?>,
    openRow: MutableState<String?>,
) {
    // Only the top and bottom insets of padding are used. The bottom gets 56.dp added, so the last
    // item can scroll that much further up than the caller's inset alone allows.
    LazyColumn(
        contentPadding =
            PaddingValues(
                top = padding.calculateTopPadding(),
                bottom = padding.calculateBottomPadding() + 56.dp,
            ),
        modifier = Modifier.fillMaxSize(),
    ) {
        // The header is the first item in every state, so it stays visible while loading and after
        // a failure.
        item {
            ListHeader(
                searching = searching,
                store = store,
            )
        }

        // Filter bar, hidden when there are no sequences at all.
        val data = store.data
        // The bar appears only once data has loaded and holds at least one sequence. It stays when
        // the filters match nothing, so they can still be changed.
        if (data != null && data.sequences.isNotEmpty()) {
            item {
                FilterBar(
                    store = store,
                    filtersOpen = filtersOpen,
                )
            }
        }

        when {
            // Payload already on the store.
            data != null -> {
                // The filtered list is computed once, before the branches, and used both for the
                // no-match check and as the item source.
                val filtered = store.getFiltered()
                // Checking the unfiltered list first keeps the two empty states apart. With 0
                // sequences, NoSequences shows. With 5 sequences and filters matching none,
                // NoMatches shows.
                if (data.sequences.isEmpty()) {
                    item {
                        NoSequences(createOpen = createOpen)
                    }
                } else if (filtered.isEmpty()) {
                    item {
                        NoMatches(store = store)
                    }
                } else if (store.view == SeqListStore.ViewMode.Kanban) {
                    // Kanban view: cards without eyebrow, date or template chip.
                    items(
                        items = filtered,
                        key = { it.id },
                    ) { sequence ->
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = Metrics.gutter),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The edit action is always enabled. The archive action is enabled
                            // only when sequence.isPublished. Since tagsEditor is null here, the
                            // tag picker is drawn as a sibling below the card in the same Box.
                            HomeCard(
                                sequence = sequence,
                                swipeState = rememberCornerSwipeState(key = sequence.id),
                                editAction =
                                    CornerAction(
                                        label = "Edit",
                                        icon = Icon.edit,
                                        tint = Color.White,
                                        enabled = true,
                                        onClick = { nav.openEditor(sequence.id) },
                                    ),
                                archiveAction =
                                    CornerAction(
                                        label = "Archive",
                                        icon = Icon.archive,
                                        tint = Color.White,
                                        enabled = sequence.isPublished,
                                        onClick = {
                                            scope.launch { store.toggleArchive(sequence) }
                                        },
                                    ),
                                onTagTap = { tagsFor.value = sequence.id },
                                tagsEditor = null,
                                showEyebrow = false,
                                showDate = false,
                                showTemplateChip = false,
                            )
                            // The picker is open only for the sequence whose id equals tagsFor.
                            // Tapping a tag on another card replaces that id, so at most one
                            // picker is open at a time. Dismissing resets the id to null.
                            TagPicker(
                                store = store,
                                scope = scope,
                                sequence = sequence,
                                open = tagsFor.value == sequence.id,
                                onDismiss = { tagsFor.value = null },
                            )
                        }
                    }
                } else {
                    item { SectionLabel("ALL SEQUENCES") }
                    // Items are keyed by sequence id, so a remembered swipe state follows its
                    // sequence when filtering changes the order. The ids must be unique within the
                    // filtered list, because LazyColumn rejects duplicate keys.
                    items(
                        items = filtered,
                        key = { it.id },
                    ) { sequence ->
                        Box(
                            modifier =
                                Modifier
                                    .padding(horizontal = Metrics.gutter),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Every row shares openRow, which tracks the open row by id. The
                            // leading swipe edits and the trailing swipe archives, marked
                            // destructive. Unlike the kanban card, this archive action is not
                            // gated on isPublished.
                            SwipeRow(
                                id = sequence.id,
                                openId = openRow,
                                leading =
                                    SwipeAction(
                                        icon = Icon.edit,
                                        title = "Edit",
                                        tint = Palette.ink.copy(alpha = 0.55f),
                                        perform = { nav.openEditor(sequence.id) },
                                    ),
                                trailing =
                                    SwipeAction(
                                        icon = Icon.archive,
                                        title = "Archive",
                                        tint = Palette.danger,
                                        destructive = true,
                                        perform = {
                                            scope.launch { store.toggleArchive(sequence) }
                                        },
                                    ),
                            ) {
                                // The card repeats the open and archive callbacks given to the
                                // swipe actions, so both actions can be reached without swiping.
                                HomeCard(
                                    sequence = sequence,
                                    swipeState = rememberCornerSwipeState(key = sequence.id),
                                    onOpen = { nav.openEditor(sequence.id) },
                                    onArchive = { scope.launch { store.toggleArchive(sequence) } },
                                    onTagTap = { tagsFor.value = sequence.id },
                                )
                            }
                            // This is the same single-open tag picker as the kanban branch, driven
                            // by tagsFor.
                            TagPicker(
                                store = store,
                                scope = scope,
                                sequence = sequence,
                                open = tagsFor.value == sequence.id,
                                onDismiss = { tagsFor.value = null },
                            )
                        }
                    }
                }
            }

            // No payload yet but a request failed.
            store.failure != null -> {
                // This branch is reached only when no data exists. If data is already loaded, the
                // data != null branch wins, and a later failure is not shown here.
                item {
                    FailureMessage(store = store)
                }
            }

            // No payload and no failure yet — skeleton rows instead of a
            // centred spinner.
            else -> {
                // While loading, a label and three skeleton cards fill the list. All three cards
                // sit inside one lazy item.
                item { SectionLabel("ALL SEQUENCES") }
                item {
                    repeat(3) { SkeletonCard() }
                }
            }
        }
    }
}

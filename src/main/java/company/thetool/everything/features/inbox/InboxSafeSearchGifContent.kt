/*
 * Shows a Giphy GIF picker in a sheet: a search field with a SafeSearch chip, then a grid of
 * previews that loads more pages as the user scrolls down. A change to the query or SafeSearch
 * restarts a debounced fresh search after 300 ms. A scroll watcher appends further pages. Both
 * paths go through one local fetch, which shares the results, offset, paging and loading flags,
 * and uses a generation counter so a superseded fresh search cannot overwrite newer results.
 * Tapping a cell passes that GIF's URL to onPick.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Haptic
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.vectorResource
import kotlin.coroutines.cancellation.CancellationException

// ── GIF picker (Giphy) ────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InboxGifContent(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Held here so the infinite-scroll effect can watch the grid's layout, and so scroll position
    // survives while the grid is swapped out for a message.
    val gridState = rememberLazyGridState()
    var query by remember { mutableStateOf("") }
    var safeSearch by remember { mutableStateOf(true) }
    var results by remember { mutableStateOf(emptyList<GiphyResult>()) }
    // Number of results already loaded; the next append asks Giphy to start at this index.
    var offset by remember { mutableIntStateOf(0) }
    var hasMore by remember { mutableStateOf(true) }
    // Starts true so the first frame shows "Loading GIFs…" rather than "No GIFs found." during the
    // 300 ms debounce before the first request.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped only by fresh searches; each call captures it so a response that arrives after a
    // newer fresh search has started is thrown away.
    var searchGen by remember { mutableIntStateOf(0) }

    // Fire a fresh search (replacing the list) or append the next page.
    suspend fun fetch(append: Boolean) {
        // A fresh search clears any old error and resets paging to zero before it sends the
        // request.
        if (append) loadingMore = true else { loading = true; error = null; offset = 0; searchGen++ }
        val gen = searchGen
        try {
            // The query is trimmed, so "cats " and "cats" send the same request; a fresh search
            // always asks from offset 0.
            val page = InboxComposerService.gifs(query.trim(), safeSearch, if (append) offset else 0)
            // Example: search A captures gen 1, then the user edits and search B bumps it to 2; if
            // A's page lands afterwards, 1 != 2 and A's results are dropped.
            if (gen != searchGen) return
            results = if (append) results + page.results else page.results
            hasMore = page.hasMore
            // Example: with 50 results loaded and an appended page of 25, offset becomes 75; a
            // fresh page of 25 sets it to 25.
            offset = (if (append) offset else 0) + page.results.size
        } catch (e: CancellationException) {
            // Rethrow cancellation so a restarted search stops quietly instead of showing up as a
            // search error. The finally block still clears this call's loading flag.
            throw e
        } catch (e: Exception) {
            // Only surface a hard error for the initial load; ignore append failures quietly.
            if (!append) { error = e.message; results = emptyList() }
        } finally {
            // Each call clears only the flag it set, so a failed append never hides the main
            // loading state.
            if (append) loadingMore = false else loading = false
        }
    }

    // Search-as-you-type: re-run the (debounced) fresh search whenever the query or
    // the SafeSearch toggle changes.
    LaunchedEffect(query, safeSearch) {
        // Each key change cancels and restarts this effect, so fast typing sends one request only
        // after 300 ms with no further change.
        delay(300)
        fetch(append = false)
    }

    // Infinite scroll: when the last cell scrolls into view, pull the next page.
    LaunchedEffect(gridState) {
        // The total count includes the footer item. Example: 25 GIFs plus the footer gives 26, so
        // an append fires once index 23 or later is visible. The hasMore and loading flags stop a
        // second append from overlapping one already in flight or a fresh search.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to gridState.layoutInfo.totalItemsCount }
            .collect { (last, total) ->
                if (last != null && total > 0 && last >= total - 3 && hasMore && !loading && !loadingMore) {
                    // This runs only while the grid is shown, because during loading, error or
                    // empty states there are no visible grid items to report.
                    fetch(append = true)
                }
            }
    }

    SheetShell(onDismiss = onDismiss, title = "Send a GIF") {
        // Search + SafeSearch toggle.
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(bottom = 10.dp)) {
            // Every keystroke changes query, which restarts the debounced search effect above.
            Field(value = query, onValueChange = { query = it }, label = "Search GIFs",
                modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // Flipping the chip also restarts the search effect, so results reload under the new
            // SafeSearch setting.
            FilterChip(
                selected = safeSearch,
                onClick = { Haptic.selection(); safeSearch = !safeSearch },
                label = { Text(if (safeSearch) "SafeSearch on" else "SafeSearch off", style = papers().labelLarge) },
                leadingIcon = { Icon(Icons.Outlined.Shield, null, modifier = Modifier.size(16.dp)) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = inkSurface(), labelColor = inkMuted(),
                    iconColor = inkMuted(), selectedLeadingIconColor = inkButtonText())
            )
        }
        // A fixed height keeps the sheet the same size across the loading, error, empty and grid
        // states.
        Box(modifier = Modifier.fillMaxWidth().height(USE_HEIGHT).nestedScroll(_consumeDrag)) {
            // Order matters: while a fresh search runs, the loading message replaces the old
            // results, and an error wins over an empty list.
            when {
                loading -> CenterMsg(show = true, text = "Loading GIFs…")
                error != null -> CenterMsg(show = true, text = "GIF search failed: $error")
                results.isEmpty() -> CenterMsg(show = true, text = "No GIFs found.")
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 110.dp),
                    state = gridState,
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keys come from the GIF id, so cells keep their identity when pages are
                    // appended.
                    items(results, key = { it.id }) { gif ->
                        // Tapping a cell sends the GIF's URL.
                        Surface(
                            modifier = Modifier.fillMaxWidth().height(110.dp),
                            shape = RoundedCornerShape(6.dp),
                            color = inkSurface(),
                            border = BorderStroke(1.dp, inkBorderStrong()),
                            onClick = { Haptic.selection(); onPick(gif.gif.url) },
                        ) {
                            // Gives the cell's measured size so the logo can be scaled to it.
                            BoxWithConstraints(Modifier.fillMaxSize()) {
                                // Shows the lightweight preview through the GIF-capable loader,
                                // while a tap sends the full GIF URL instead.
                                coil3.compose.AsyncImage(
                                    model = gif.preview,
                                    contentDescription = gif.previewText,
                                    imageLoader = androidx.compose.ui.platform.LocalContext.current.gifLoader,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize(),
                                )
                                // Overlays the Giphy logo at half the cell's width and height in
                                // the bottom-end corner.
                                androidx.compose.foundation.Image(
                                    imageVector = vectorResource(Res.drawable.giphy_white),
                                    contentDescription = null,
                                    contentScale = ContentScale.Fit,
                                    modifier = Modifier
                                        .size(maxWidth * 0.5f, maxHeight * 0.5f)
                                        .align(Alignment.BottomEnd)
                                        .padding(4.dp),
                                )
                            }
                        }
                    }
                    // Infinite-scroll footer: a spinner while the next page loads, then a
                    // subtle "end" marker once results are exhausted. Spans the full row.
                    item(span = { GridItemSpan(maxLineSpan) }, key = "__footer") {
                        // If neither case applies, meaning more pages exist and none is loading,
                        // the footer shows nothing.
                        when {
                            loadingMore -> CenterMsg(show = true, text = "Loading more…")
                            // Shown once the last fetched page reported no more results.
                            !hasMore -> Text("End of results", style = papers().bodyMedium,
                                color = inkMuted(), textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp))
                        }
                    }
                }
            }
        }
    }
}

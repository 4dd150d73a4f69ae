/*
 * Shows a GIF picker sheet that searches GIPHY, switches between an All and a Memes tab, and lays
 * results out in a two-column staggered grid. All state lives in remembered variables inside one
 * composable. A LaunchedEffect keyed on the tab and query reloads the first page through the local
 * fetch(false), and a full-width footer item appends later pages through fetch(true). The body
 * picks an error note, an empty note, skeleton tiles or the result tiles from that state. Each
 * tile's click handler is built by InboxGifPick from onPick and that tile's GiphyResult.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import company.thetool.everything.ui.kit.AppRadius
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.searchPill
import company.thetool.everything.ui.kit.tap
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * onClose goes to the sheet header. State is held only with remember, so a fresh composition
 * starts again with an empty query, the All tab and loading set to true.
 */
@Composable
fun InboxGifContent(
    onClose: () -> Unit,
    onPick: (GiphyResult) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var memes by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf(emptyList<GiphyResult>()) }
    // Starts true so the footer can ask for a second page once the first arrives. After that, each
    // response's hasMore flag replaces it.
    var hasMore by remember { mutableStateOf(true) }
    // Starts true so the skeleton tiles show before the first request returns.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    // Set only when appending fails. First-page failures go to error instead.
    var moreError by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds an item offset, not a page index. It adds up the raw size of each page returned. For
    // example, pages of 25 and 25 give 50, even if 3 of the second page were duplicates and only
    // 22 were shown.
    var nextPage by remember { mutableIntStateOf(0) }

    // Used only by the retry tap, because click handlers cannot call the suspend fetch directly.
    val scope = rememberCoroutineScope()
    // Supplies the gifLoader used by every tile's AsyncImage.
    val context = LocalContext.current

    // Loads the first page, or the next one after the results shown when `more` is set.
    suspend fun fetch(more: Boolean) {
        // Clearing this at the start of every request swaps the retry text back to the spinner
        // while the request runs.
        moreError = false
        // A first-page load also clears error, so an earlier failure doesn't outlive a new query
        // or tab.
        if (more) loadingMore = true else { loading = true; error = null }
        try {
            // The query is trimmed for the request, but the effect is keyed on the untrimmed text,
            // so adding a trailing space still triggers a reload. A fresh load always asks from
            // offset 0.
            val page = InboxComposerService.gifs(query.trim(), memes, if (more) nextPage else 0)
            // Only an append filters out ids that are already shown. A fresh load replaces the
            // list, so it needs no filtering.
            val shown = if (more) results.map { it.id }.toSet() else emptySet()
            results = (if (more) results else emptyList()) + page.results.filter { it.id !in shown }
            hasMore = page.hasMore
            nextPage = (if (more) nextPage else 0) + page.results.size
        } catch (e: CancellationException) {
            // Rethrowing lets a superseded effect stop quietly when a keystroke or tab change
            // cancels it, instead of recording an error.
            throw e
        } catch (e: Exception) {
            // A first-page failure clears the results and shows the error note. An append failure
            // keeps what is shown and turns the footer into a retry prompt.
            if (!more) { error = e.message ?: "Request failed"; results = emptyList() } else moreError = true
        } finally {
            // Runs on success, failure and cancellation alike, so neither flag can stay stuck on.
            loading = false
            loadingMore = false
        }
    }

    // (Re)load whenever the tab or the query changes. A typed query first
    // waits out a short idle window, so fast typing doesn't fire a request
    // per keystroke. `loading` starts true, so the skeleton shows at once.
    LaunchedEffect(memes, query) {
        // An empty query, as on first open or after the clear button, loads at once. Because every
        // keystroke restarts the effect and cancels the pending delay, only the text left after
        // 300 ms of no typing reaches fetch.
        if (query.isNotEmpty()) delay(300L)
        fetch(false)
    }

    // The 620 dp cap bounds the sheet. The grid's weight with fill = false lets it take the space
    // that remains but shrink when it has little content.
    Column(
        modifier = Modifier.heightIn(max = 620.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SheetHeader("Send a GIF", onClose)

        // Search field.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .height(40.dp)
                .searchPill()
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconView(Icon.search, 15.dp, tint = Palette.Secondary)
            // Each edit updates query, which restarts the LaunchedEffect above.
            PlainField(
                value = query,
                onValueChange = { query = it },
                placeholder = "Search GIPHY",
                textStyle = Type.sans(16.sp, color = Palette.Ink),
                modifier = Modifier.weight(1f),
            )
            // The clear button appears only while text is present. Clearing it reloads with no
            // delay, because the debounce applies only to a non-empty query.
            if (query.isNotEmpty()) {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .tap { query = "" },
                    contentAlignment = Alignment.Center,
                ) {
                    IconView(Icon.x, 13.dp, tint = Palette.Secondary)
                }
            }
        }

        // Tabs: All / Memes.
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair maps a label to the value of memes. A tab is drawn active when its value
            // matches, and tapping it sets memes, which re-keys the loading effect.
            listOf(
                "All" to false,
                "Memes" to true,
            ).forEach { (label, isMemes) ->
                val active = memes == isMemes
                Text(
                    text = label,
                    style = Type.sans(
                        13.sp,
                        FontWeight.Medium,
                        color = if (active) Palette.Ink else Palette.Secondary,
                    ),
                    modifier = Modifier
                        .height(30.dp)
                        .clip(capsule)
                        .background(if (active) Palette.TabActive else Palette.Ground.copy(alpha = 0f))
                        .tap(haptic = false) { memes = isMemes }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }

        // Results: two-column staggered grid.
        Box(
            modifier = Modifier.weight(1f, fill = false),
            contentAlignment = Alignment.TopStart,
        ) {
            // Order matters here. An error wins over everything, and the empty note appears only
            // once loading has finished with nothing found. Otherwise the grid shows, holding
            // skeleton tiles while loading.
            when {
                error != null -> EmptyNote(
                    "Couldn't load GIFs",
                    error,
                )
                !loading && results.isEmpty() -> EmptyNote("No GIFs found")
                else -> LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(2),
                    verticalItemSpacing = 6.dp,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                ) {
                    if (loading) {
                        // Grey placeholder tiles of varied heights until the
                        // first page arrives.
                        val heights = listOf(140, 200, 110, 170, 180, 130, 160, 150, 190, 120)
                        itemsIndexed(heights) { _, tileHeight ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(tileHeight.dp)
                                    .clip(AppRadius.md)
                                    .background(Palette.TabActive),
                            )
                        }
                    } else {
                        // Keyed by GIPHY id, not position.
                        items(results.size, key = { results[it].id }, contentType = InboxGifKey(results)) { i ->
                            val gif = results[i]
                            val w = gif.original.width
                            val h = gif.original.height
                            // The tile's ratio comes from the original dimensions. For example,
                            // 480 by 270 gives about 1.78, so a tile's height is its width divided
                            // by 1.78. Missing or non-positive sizes fall back to 1.5, which
                            // avoids dividing by zero.
                            val aspect = if (w != null && h != null && w > 0 && h > 0) {
                                w.toFloat() / h.toFloat()
                            } else {
                                1.5f
                            }
                            // The grey background stays visible until the image finishes loading.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(aspect)
                                    .clip(AppRadius.md)
                                    .background(Palette.TabActive)
                                    .tap(onClick = InboxGifPick(onPick, gif)),
                            ) {
                                // The image fills the tile's width and uses the GIF's previewText
                                // as its description.
                                AsyncImage(
                                    imageLoader = context.gifLoader,
                                    model = gif.original.url,
                                    contentDescription = gif.previewText,
                                    contentScale = ContentScale.FillWidth,
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                        }
                        // Footer: reaching it loads the next page, with a
                        // small spinner while more results remain.
                        item(span = StaggeredGridItemSpan.FullLine) {
                            // The footer content exists only while more pages remain and no
                            // first-page load is running. A new query therefore never appends onto
                            // the old list.
                            if (hasMore && !loading) {
                                // Keyed on nextPage, so a new append starts only after a
                                // successful page moves the offset. The loadingMore check keeps
                                // two appends from overlapping.
                                LaunchedEffect(nextPage) {
                                    if (!loadingMore) fetch(true)
                                }
                                // A failed append leaves nextPage unchanged, so the effect does
                                // not fire again. Tapping the retry text launches fetch(true) in
                                // scope.
                                if (moreError) {
                                    Text(
                                        text = "Couldn't load more. Tap to retry",
                                        style = Type.sans(13.sp, color = Palette.Secondary),
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .tap { if (!loadingMore) scope.launch { fetch(true) } }
                                            .padding(vertical = 10.dp),
                                    )
                                } else Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The spinner shows while an append is running or about to
                                    // start.
                                    CircularProgressIndicator(
                                        strokeWidth = 2.dp,
                                        modifier = Modifier.size(18.dp),
                                        color = Palette.Secondary,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // GIPHY attribution.
        Text(
            text = if (memes) "Memes from GIPHY" else "Powered by GIPHY",
            style = Type.sans(10.sp, FontWeight.Medium, Palette.Secondary),
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(bottom = 8.dp),
        )
    }
}

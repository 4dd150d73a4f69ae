/*
 * Shows one link's details and its stats for a chosen number of days, kept in remembered state for
 * the stats, a loaded flag and the day count (30 at first). A fetch runs when the id or day count
 * changes and on pull-to-refresh. The title and bar actions come from the "link" field of the
 * fetched stats. Until the first fetch finishes, the page shows only an empty box.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PullRefresh
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun LinkDetailScreen(id: String) {
    val context = LocalContext.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val stats = remember { mutableStateOf<SJ?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val days = remember { mutableIntStateOf(30) }
    val currentDays = linkDetailDays(days)

    // Changing the id or the day count cancels the running fetch and starts a new one.
    LaunchedEffect(id, currentDays) { loadLinkDetail(id, days, stats, loaded) }

    val obj = linkDetailStats(stats)
    val link = obj?.let { LinkItem.from(it.get("link")) }

    val title = link?.name ?: "Link"
    Page(title = title,
            actions = link?.let { item ->
                val copyIcon = Icon.copy
                // Remembered with context and item as keys, so the same click lambda is reused
                // until either changes.
                val copyClick = remember(context, item) { { copyShortUrl(context, item) } }
                val copyAction = PageBarAction("Copy link", copyIcon, onClick = copyClick)
                val archiveIcon = Icon.archive
                // The click passes the opposite of the current archived flag: "Archive" sends true
                // and "Restore" sends false.
                val archiveClick = remember(scope, id, item) {
                    { setArchived(scope, id, days, stats, loaded, !item.archived) }
                }
                val archiveAction = PageBarAction(
                    if (item.archived) "Restore" else "Archive", archiveIcon, onClick = archiveClick)
                listOf(copyAction, archiveAction)
            } ?: emptyList(),
    ) { padding ->
        PullRefresh(
            onRefresh = { loadLinkDetail(id, days, stats, loaded) },
            topInset = padding.calculateTopPadding(),
        ) {
            // Once loaded, content appears only if a link could be read from the stats; otherwise
            // the area stays blank.
            if (!linkDetailLoaded(loaded)) { Box(Modifier.fillMaxSize()) }
            else if (link != null) LinkDetailContent(padding, link, context, nav, stats, loaded, days)
        }
    }
}

fun linkDetailStats(state: MutableState<SJ?>): SJ? = state.value

fun linkDetailLoaded(state: MutableState<Boolean>): Boolean = state.value

internal fun setLinkDetailLoaded(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

fun linkDetailDays(state: MutableIntState): Int = state.intValue

// Fetches the link's stats for the selected day range; a failed request keeps the stats already held.
suspend fun loadLinkDetail(id: String, days: MutableIntState, stats: MutableState<SJ?>,
                      loaded: MutableState<Boolean>) {
    // Cancellation is rethrown so that a superseded fetch stops rather than writing stale stats.
    // Any other failure still marks the screen as loaded.
    val node = runCatching {
        SettingsHTTP.get("/api/links/$id?days=${linkDetailDays(days)}")
    }.getOrElse { if (it is CancellationException) throw it; linkDetailStats(stats) }
    setLinkDetailStats(stats, node)
    setLinkDetailLoaded(loaded, true)
}

/*
 * Shows the links list: every piece of screen state lives in remembered holders, one load starts
 * on first composition, and each recomposition filters the loaded links by archive status and a
 * lowercase search string. The body shows exactly one of five views, checked in order: spinner,
 * error with retry, empty state, no-match state or the list. The load helpers receive the same
 * holders for the first load, pull-to-refresh and retry. A per-link sheet offers copy, open and
 * archive toggling, and each button clears the selected link first so the sheet closes.
 */
package company.thetool.everything.features.growth

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.EmptyState
import company.thetool.everything.ui.kit.ErrorState
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Oat
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import kotlinx.coroutines.launch

@Composable
fun LinksScreen() {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val links = remember { mutableStateOf<List<LinkItem>>(emptyList()) }
    // loaded gates the whole body: while it is false only the spinner shows, and retry sets it
    // back to false before reloading.
    val loaded = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val archived = remember { mutableStateOf(false) }
    // A null baseUrl hides the domain hint item; the same value is passed to every row as its
    // domain.
    val baseUrl = remember { mutableStateOf<String?>(null) }
    val customDomain = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    // A non-null menuFor opens the action sheet for that link; setting it to null closes it.
    val menuFor = remember { mutableStateOf<LinkItem?>(null) }

    // Because the key is Unit, this load runs once when the screen enters composition and not on
    // recomposition; later loads come only from pull-to-refresh and retry.
    LaunchedEffect(Unit) { LinksScreenLoad(links, baseUrl, customDomain, failure, loaded)() }

    // Trimming and lowercasing means a blank search matches everything, so "  Promo " becomes
    // "promo".
    val query = search.value.trim().lowercase()
    // Fields are joined with spaces and matched as one string, so "promo" matches the title
    // "Spring Promo", and a null campaign adds nothing. The archive toggle always applies, even
    // with an empty query.
    val linkList = links.value.filter { item ->
        item.archived == archived.value &&
            (query.isEmpty() || listOf(item.title, item.slug, item.destination, item.campaign.orEmpty())
                .joinToString(" ").lowercase().contains(query))
    }

    // Closing search clears the text. The filter reads search.value whether or not the field is
    // visible, so a hidden query would otherwise keep narrowing the list.
    val actions = listOf(
        PageBarAction(label = "New link", icon = Icon.plus, onTap = { creating.value = true }),
        PageBarAction(
            label = "Search links",
            icon = Icon.search,
            selected = searching.value,
            onTap = {
                searching.value = !searching.value
                if (!searching.value) search.value = ""
            },
        ),
        PageBarAction(
            label = "Status",
            icon = Icon.sliders,
            selected = archived.value,
            children = listOf(
                PageBarAction(label = "Active", isSelected = !archived.value, onTap = { archived.value = false }),
                PageBarAction(label = "Archived", isSelected = archived.value, onTap = { archived.value = true }),
            ),
        ),
    )

    Page(title = "Links", actions = actions) { padding ->
        PullRefresh(
            onRefresh = { loadLinks(links, baseUrl, customDomain, failure, loaded) },
            topPadding = padding.calculateTopPadding(),
        ) {
            val retryScope = rememberCoroutineScope()
            // Order matters: a failure is shown only after loading has finished, and emptiness is
            // judged only when there is no failure.
            when {
                !loaded.value -> Box(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = Color.Oat.sage, strokeWidth = 2.dp)
                }

                failure.value != null -> ErrorState(
                    message = failure.value.orEmpty(),
                    onRetry = { retryScope.launch {
                        // loaded is reset before failure is cleared, so the spinner appears at
                        // once instead of the old empty or list state flashing in.
                        loaded.value = false
                        failure.value = null
                        loadLinks(links, baseUrl, customDomain, failure, loaded)
                    } },
                    modifier = Modifier.fillMaxSize().padding(padding),
                )

                // This checks the unfiltered list. With only archived links and the Active filter
                // chosen, the screen says "No matches" rather than "No links yet".
                links.value.isEmpty() -> EmptyState(
                    icon = Icon.link,
                    title = "No links yet",
                    body = "Short, branded links that count and never stop once you leave.",
                    modifier = Modifier.fillMaxSize().padding(padding),
                    action = { OatButton("New link", Icon.plus, modifier = Modifier.fillMaxWidth(), onClick = { creating.value = true }) },
                )

                // While searching, the list below keeps its search field and says "No matches" itself.
                linkList.isEmpty() && !searching.value -> EmptyState(
                    icon = Icon.search,
                    title = "No matches",
                    body = "Try a different name, slug or destination.",
                    modifier = Modifier.fillMaxSize().padding(padding),
                )

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(top = padding.calculateTopPadding(), bottom = 112.dp + padding.calculateBottomPadding()),
                ) {
                    // This header item is always emitted. When search is off it holds only its
                    // 12dp top padding.
                    item {
                        Column(Modifier.padding(start = Metrics.gutter, end = Metrics.gutter, top = 12.dp)) {
                            if (searching.value) {
                                SearchField(search.value, { search.value = it }, "Search by name, slug or destination")
                                Spacer(Modifier.height(12.dp))
                            }
                        }
                    }
                    // The domain hint appears only once a base URL is known and uses a fixed key,
                    // so it keeps its place as rows change.
                    baseUrl.value?.let { base -> item(key = "base") { LinksDomainHint(nav, base, customDomain)(this) } }
                    // While searching, the empty result is shown inside the list so the search
                    // field above stays on screen.
                    if (linkList.isEmpty()) item { EmptyState(icon = Icon.search, title = "No matches", body = "Try a different name, slug or destination.") }
                    // Rows are keyed by link id, so ids must be unique within the filtered list
                    // because LazyColumn rejects duplicate keys.
                    items(linkList, key = { it.id }) { link ->
                        LinkRow(
                            link = link,
                            domain = baseUrl.value,
                            onTap = OpenLinkAction(nav, link),
                            onMore = ShowMenuAction(link, menuFor),
                        )
                        Hairline()
                    }
                }
            }
        }
    }

    // The create sheet stays up while creating is true; dismissing it is the only path shown here
    // that resets the flag.
    if (creating.value) {
        LinkCreateSheet(
            onDismiss = { creating.value = false },
            onCreated = { item ->
                onLinkCreated(nav, links, item)
            },
        )
    }

    menuFor.value?.let { link ->
        StandardSheet(onDismiss = { menuFor.value = null }) {
            SheetHeader(title = link.name, onClose = { menuFor.value = null })
            Column(modifier = Modifier.padding(Metrics.gutter), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each action clears menuFor before doing its work, so the sheet closes even if
                // the work fails.
                OatButton("Copy link", Icon.copy) {
                    menuFor.value = null
                    LinkItem.copy(context, link.shortUrl)
                }
                OatButton("Open destination", Icon.externalLink) {
                    menuFor.value = null
                    openUrl(context, link.destination)
                }
                OatButton(
                    if (link.archived) "Restore" else "Archive",
                    Icon.archive,
                ) {
                    menuFor.value = null
                    // This uses the link captured when the menu opened and asks for the opposite
                    // of its archived flag at that moment.
                    setArchived(scope, links, link, !link.archived)
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

// Failures to start an activity (e.g. no app for the URL) are ignored.
fun openUrl(context: Context, url: String) {
    // Uri.parse does not validate, so a malformed destination still reaches startActivity and any
    // exception ends there.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

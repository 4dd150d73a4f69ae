package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Loading
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject

/** The people or companies list: search, the loaded rows (paged as the list nears its end), a tap opens the record. */
@Composable
fun RecordListScreen(entity: RecordEntity, href: Href) {
    val nav = LocalNav.current
    val store = remember(entity) { RecordListStore(entity) }
    var search by remember(entity) { mutableStateOf(href.param("q").orEmpty()) }
    val listState = rememberLazyListState()

    LaunchedEffect(store) {
        if (search.isNotEmpty()) store.query = store.query.copy(search = search)
        store.reload()
        runCatching { store.loadChrome() }
    }
    // Typing changes the query; the collector reloads after a short pause.
    LaunchedEffect(store) {
        snapshotFlow { store.query }.drop(1).collect(RecordListQueryCollector(store))
    }
    LaunchedEffect(store) {
        NearEndFilterFlow(snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.map { it }, listState)
            .collect(LoadMoreCollector(store))
    }

    Page(title = if (entity == RecordEntity.Person) "People" else "Companies") { pad ->
        PullRefresh(onRefresh = { store.reload(keepRows = true) }, topInset = pad.calculateTopPadding()) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = pad.calculateTopPadding() + 8.dp, bottom = pad.calculateBottomPadding() + 48.dp),
            ) {
                item(key = "search") {
                    SearchField(
                        search,
                        { search = it; store.query = store.query.copy(search = it) },
                        "Search",
                        Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter).padding(bottom = 10.dp),
                    )
                }
                when {
                    store.rows.isEmpty() && store.loading -> item(key = "loading") { Loading(Modifier.fillMaxWidth().padding(32.dp)) }
                    store.rows.isEmpty() && store.failure != null -> item(key = "failure") {
                        Text(store.failure.orEmpty(), Modifier.fillMaxWidth().padding(32.dp), textAlign = TextAlign.Center, style = Type.secondary)
                    }
                    store.rows.isEmpty() -> item(key = "empty") {
                        Text(
                            if (store.query.isActive) "No ${entity.pluralNoun} match your filters." else "No ${entity.pluralNoun} yet.",
                            Modifier.fillMaxWidth().padding(32.dp), textAlign = TextAlign.Center, style = Type.secondary,
                        )
                    }
                    else -> items(store.rows, key = { it.id }) { row ->
                        RecordListRow(entity, row, openRecord(nav, store, row))
                    }
                }
                if (store.loadingMore) item(key = "more") { Loading(Modifier.fillMaxWidth().padding(16.dp)) }
            }
        }
    }
}

/** One list row: the name, and the job title and company (people) or domain and industry (companies). */
@Composable
private fun RecordListRow(entity: RecordEntity, row: JsonObject, onOpen: () -> Unit) {
    val sub = if (entity == RecordEntity.Person) {
        listOfNotNull(text(row, "job_title"), row(row, "company")?.let { text(it, "name") } ?: text(row, "company_name"))
    } else listOfNotNull(text(row, "domain"), text(row, "industry"))
    Row(
        Modifier.fillMaxWidth().tap(onClick = onOpen).padding(horizontal = Metrics.gutter, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(text(row, "name"), text(row, if (entity == RecordEntity.Person) "image_url" else "logo_url"), 36.dp, square = entity == RecordEntity.Company)
        Column(Modifier.weight(1f)) {
            Text(text(row, "name") ?: "Unnamed", style = Type.body, maxLines = 1)
            if (sub.isNotEmpty()) Text(sub.joinToString(" · "), style = Type.caption, maxLines = 1)
        }
    }
}

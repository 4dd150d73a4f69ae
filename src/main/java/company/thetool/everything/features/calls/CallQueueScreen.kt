package company.thetool.everything.features.calls

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.Db
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.features.tasks.TaskTypes
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.OatField
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.TintedButton
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.time.Instant

/** /calls/queue: the call blitz. The queue of picked people and call tasks (reorder, swipe away), the
 *  picker that adds people, companies and call tasks, the agent that proposes a list, and the run
 *  that dials the queue one by one and logs each outcome. */
@Composable
fun CallQueueScreen() {
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { CallBlitz.restore() }
    val queue = remember { mutableStateOf(emptyList<QueueEntry>()) }
    val starting = remember { mutableStateOf(false) }
    val run = remember { mutableStateOf(emptyList<BlitzRunItem>()) }
    val openRow = remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }
    var asking by remember { mutableStateOf(false) }
    LaunchedEffect(CallBlitz.contactIds, CallBlitz.taskIds) { queue.setQueue(queueEntries(queue.value)) }
    if (run.value.isNotEmpty()) {
        BlitzRun(run.value) { run.value = emptyList() }
        return
    }
    val actions = listOf(
        PageBarAction("Add to queue", Icon.plus, onClick = { picking = true }),
        PageBarAction("Ask agent", Icon.sparkles, onClick = { asking = true }),
    )
    Page(title = "Call queue", header = CallBlitz.summary, actions = actions) { padding ->
        val q = queue.value
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 20.dp),
        ) {
            if (q.isEmpty()) item(key = "empty") { EmptyNote(title = "No one in the queue yet") }
            else item(key = "start") {
                TintedButton(
                    if (starting.value) "Starting..." else "Start calling", Palette.sage, enabled = !starting.value,
                    modifier = Modifier.padding(Metrics.gutter),
                ) { scope.launch { QueueStartJob(queue, starting, run).start() } }
            }
            items(q.size, key = QueueItemsKey({ _, e -> (e as QueueEntry).id }, q), contentType = QueueItemsContentType(q)) { i ->
                with(QueueItemContent(q, openRow, q, queue)) { invoke(i) }
            }
        }
    }
    if (picking) BlitzPicker { picking = false }
    if (asking) CallListAgentPane { asking = false }
}

/** Picks people, companies (with their people) and call tasks into the blitz. */
@Composable
private fun BlitzPicker(onDismiss: () -> Unit) {
    var tab by remember { mutableStateOf("people") }
    var query by remember { mutableStateOf("") }
    val people = remember { mutableStateOf(emptyList<BlitzPerson>()) }
    val companies = remember { mutableStateOf(emptyList<JsonObject>()) }
    val companyContacts = remember { mutableStateOf(emptyMap<String, List<*>>()) }
    val tasks = remember { mutableStateOf(emptyList<BlitzTask>()) }
    val failed = remember { mutableStateOf(false) }
    // The people tab's call-history filter, resolved by the server into the people it matches.
    val history = remember { mutableStateOf(CallHistoryFilter()) }
    val match = remember { mutableStateOf<CallHistoryMatch?>(null) }
    val outcomes = remember { mutableStateOf(emptyList<CallOption>()) }
    var pickingOutcomes by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { outcomes.value = CallOption.dispositions() }
    LaunchedEffect(history.value) {
        match.value = runCatching { history.value.resolve() }.getOrElse {
            if (it is CancellationException) throw it
            failed.value = true
            CallHistoryMatch(emptySet(), false)
        }
    }
    LaunchedEffect(tab, query) {
        val pattern = "%${query.trim()}%"
        failed.value = false
        runCatching {
            when (tab) {
                "companies" -> {
                    val rows = Db.from("companies")
                        .select("id, name, domain, phone, contacts!contacts_company_id_fkey(id, name, image_url, company_id, phone, status)")
                        .ilike("name", pattern).order("name").limit(100).execute().json.objects()
                    // Each company's people carry its name and domain, as the other tabs' rows do.
                    companyContacts.value = rows.associate { c ->
                        c.str("id").orEmpty() to c["contacts"].objects().map {
                            BlitzPerson.from(it).copy(companyName = c.str("name"), companyDomain = c.str("domain"))
                        }
                    }
                    companies.value = rows.filter { companyContacts.value[it.str("id")].orEmpty().isNotEmpty() }
                }
                "tasks" -> {
                    // Open call tasks as To-do counts them; one with no title reads as its type's label there.
                    val untitled = if (TaskTypes.info("call").label.contains(query.trim(), true)) ",title.is.null" else ""
                    val ids = Db.from("tasks").select("id").eq("task_type", "call").neq("status", "complete").neq("status", "skipped")
                        .or("title.ilike.\"${pattern.replace("\\", "\\\\").replace("\"", "\\\"")}\"$untitled")
                        .limit(50).execute().json.objects().mapNotNull { it.str("id") }
                    tasks.value = ids.mapNotNull { BlitzTask.load(it) }
                }
                else -> people.value = Db.from("contacts")
                    .select("id, name, image_url, company_id, phone, status, company:companies!contacts_company_id_fkey(name, domain)")
                    .ilike("name", pattern).order("name").limit(100).execute().json.objects().map(BlitzPerson::from)
            }
        }.onFailure {
            if (it is CancellationException) throw it
            people.value = emptyList()
            companies.value = emptyList()
            tasks.value = emptyList()
            failed.value = true
        }
    }
    StandardSheet(onDismiss, true) {
        SheetHeader("Add to queue", onDismiss)
        CapsuleTabs(
            listOf("people" to "People", "companies" to "Companies", "tasks" to "Tasks"), tab,
            Modifier.padding(horizontal = Metrics.gutter, vertical = 8.dp),
        ) { tab = it }
        SearchField(query, { query = it }, modifier = Modifier.padding(GutterPadding))
        if (tab == "people") {
            val filter = history.value
            ChipScroller(Modifier.padding(top = 8.dp)) {
                val picked = outcomes.value.filter { it.id in filter.lastDispositions }
                Box(Modifier.keyPress { pickingOutcomes = !pickingOutcomes }) {
                    MenuChip(if (picked.isEmpty()) "Last outcome" else picked.joinToString(", ") { it.name }, active = picked.isNotEmpty())
                }
                GlassMenu(trigger = { TimesCalledChip(filter)() }) {
                    CallHistoryFilter.TimesCalled.entries.forEach { times ->
                        item(times.label, checked = filter.timesCalled == times) { history.value = filter.copy(timesCalled = times) }
                    }
                }
                GlassMenu(trigger = { NotCalledChip(filter) }) {
                    item("Any time", checked = filter.notCalledDays == null) { history.value = filter.copy(notCalledDays = null) }
                    CallHistoryFilter.dayChoices.forEach { days ->
                        item(if (days == 1) "Not called today" else "Not called in ${days}d", checked = filter.notCalledDays == days) {
                            history.value = filter.copy(notCalledDays = days)
                        }
                    }
                }
            }
            if (pickingOutcomes) Column(Modifier.padding(horizontal = Metrics.gutter, vertical = 4.dp)) {
                outcomes.value.forEach { d -> DispositionRow(filter.lastDispositions, d) { history.value = filter.copy(lastDispositions = it) } }
            }
        }
        LazyColumn(Modifier.fillMaxWidth().heightIn(min = 240.dp, max = 520.dp)) {
            if (failed.value) item("failed") { EmptyNote(title = "Couldn't load results") }
            when (tab) {
                "companies" -> {
                    val shown = companies.value.filter { it.str("name").orEmpty().contains(query.trim(), ignoreCase = true) }
                    if (shown.isEmpty()) item("empty") { CallBlitzEmptyNote(companies.value)(this) }
                    items(shown.size, key = BlitzCompanyKeyLookup({ (it as JsonObject).str("id").orEmpty() }, shown),
                        contentType = BlitzCompanyTypeLookup(BlitzCompanyNullLookup, shown)) { BlitzCompanyItem(shown, companyContacts)(this, it) }
                }
                "tasks" -> {
                    val shown = tasks.value
                    items(shown.size, key = BlitzTaskKeyLookup({ (it as BlitzTask).id }, shown),
                        contentType = BlitzTaskTypeLookup(BlitzTaskNullLookup, shown)) { BlitzTaskItem(shown)(this, it) }
                }
                else -> {
                    val shown = people.value.filter { match.value?.has(it.id) ?: true }
                    items(shown.size, key = BlitzPersonKeyLookup({ (it as BlitzPerson).id }, shown),
                        contentType = BlitzPersonTypeLookup(BlitzPersonNullLookup, shown)) { BlitzPersonItem(shown)(this, it) }
                }
            }
        }
    }
}

/** The run: one call card at a time; once a dialled call ends, its outcome is logged before the next. */
@Composable
private fun BlitzRun(items: List<BlitzRunItem>, done: () -> Unit) {
    val scope = rememberCoroutineScope()
    val engine = CallEngine.state.collectAsState()
    val index = remember { mutableIntStateOf(0) }
    val logging = remember { mutableStateOf(false) }
    val dialedAt = remember { mutableStateOf<Instant?>(null) }
    val disposition = remember { mutableStateOf("") }
    val purpose = remember { mutableStateOf<String?>(null) }
    val notes = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val dispositions = remember { mutableStateOf(emptyList<CallOption>()) }
    val purposes = remember { mutableStateOf(emptyList<CallOption>()) }
    LaunchedEffect(Unit) {
        dispositions.value = CallOption.dispositions()
        purposes.value = CallOption.purposes()
    }
    val live by remember { androidx.compose.runtime.derivedStateOf { engine.value.isLive } }
    LaunchedEffect(live) { if (!live && dialedAt.value != null) logging.value = true }
    val item = items[index.intValue.coerceAtMost(items.lastIndex)]
    Page(
        title = "Call blitz", header = "${index.intValue + 1} of ${items.size}",
        actions = listOf(PageBarAction("Stop", Icon.x, onClick = done)),
    ) { padding ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 20.dp)
                .padding(GutterPadding),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            AnimatedContent(item, label = "blitz") { BlitzRunItemContent(it, scope, engine, logging, dialedAt) }
            if (logging.value) {
                Text("Outcome", style = Type.sans(13.sp, FontWeight.SemiBold, Palette.secondary))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    BlitzRunOptionChips(dispositions, disposition)(this)
                }
                if (purposes.value.isNotEmpty()) {
                    Text("Purpose", style = Type.sans(13.sp, FontWeight.SemiBold, Palette.secondary))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        BlitzOptionChips(purposes, purpose)
                    }
                }
                OatField(notes.value, { notes.value = it }, placeholder = "Notes")
                val option = dispositions.value.firstOrNull { it.id == disposition.value }
                TintedButton(if (saving.value) "Saving..." else "Log and next", Palette.sage, enabled = option != null && !saving.value) {
                    val chosen = option ?: return@TintedButton
                    saving.value = true
                    scope.launch {
                        BlitzRunLogOutcome(item, chosen, purpose, notes, dialedAt, saving, items, done, logging, disposition, index)
                            .logAndAdvance()
                    }
                }
            }
            OatButton("Skip") { blitzRunNext(items, done, logging, disposition, purpose, notes, dialedAt, index) }
        }
    }
}

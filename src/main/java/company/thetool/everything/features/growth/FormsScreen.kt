package company.thetool.everything.features.growth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsDB
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.features.settings.copyToClipboard
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.EmptyState
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Loading
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.OatField
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Picks the renderer from the shape of value. At size 28dp the fallback icon is drawn at 22.4dp, a
 * remote image is clipped with a 7dp corner, and an emoji is set at 25.2sp.
 */
@Composable
fun DocIcon(value: String?, size: Dp, fallback: Icon) {
    when {
        // The null-or-empty test must come first, because it smart-casts value to non-null for the
        // startsWith calls after it. A "lucide:" value is not looked up by name; it shows the
        // caller's fallback icon like an empty value.
        value.isNullOrEmpty() || value.startsWith("lucide:") -> IconView(fallback, size * 0.8f, color = Palette.ink.copy(0.6f))
        // The "http" prefix matches both http and https URLs.
        value.startsWith("http") -> RemoteImage(value, Modifier.size(size).clip(ContinuousShape(size * 0.25f)))
        // Anything else is an emoji glyph, drawn as text.
        else -> Text(value, style = Type.sans((size.value * 0.9f).sp))
    }
}

/**
 * Loads the form list with a submission count and an owner name for each form. It filters that
 * list on the client by search text and status, and offers create, delete and a per-form action
 * sheet.
 */
@Composable
fun FormsScreen() {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var forms by remember { mutableStateOf<List<FormItem>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var searchOpen by remember { mutableStateOf(false) }
    // "all" means no status filter; any other value must equal a form's status exactly.
    var statusFilter by remember { mutableStateOf("all") }
    var creating by remember { mutableStateOf(false) }
    // The State object itself is kept so OpenFormMenuAction can set the selected form from a row;
    // menuFor delegates to the same state, so both see one value.
    val menuForState = remember { mutableStateOf<FormItem?>(null) }
    var menuFor by menuForState

    // coroutineScope makes the two async lookups below children of this call, so load returns only
    // after both finish. The query skips rows with a deleted_at value and orders by updated_at,
    // newest first.
    suspend fun load(): Unit = coroutineScope {
        val rows = runCatching {
            SettingsDB.json(Db.from("forms")
                .select("id, title, icon, status, share_token, owner_id, updated_at")
                .isNull("deleted_at").order("updated_at", false)).array
        }.getOrNull()
        // On a failed query, loaded is still set so the spinner stops; forms keeps whatever it
        // held before, which is the empty list on first load.
        if (rows == null) {
            loaded = true
            return@coroutineScope
        }

        // Rows whose id has no text are left out of the submission lookup, so their count comes
        // out as 0.
        val ids = rows.mapNotNull { it.get("id").text }
        // distinct avoids asking for the same owner twice when one person owns several forms.
        val ownerIds = rows.mapNotNull { it.get("owner_id").text }.distinct()
        // Submissions and profiles are fetched at the same time; each await below suspends until
        // its own request is done.
        val subs = async { loadSubmissions(ids) }
        val profs = async { loadProfiles(ownerIds) }
        // Gives a map from form id to number of submissions. A form with none has no entry and
        // gets 0 further down.
        val subCount = FormIdGrouping(subs.await()).eachCount()
        // The display name falls back to the email when full_name has no text.
        val profiles = profs.await().associate { it.get("id").str to (it.get("full_name").text ?: it.get("email").str) }

        // Builds the new list in query order. A missing status becomes "draft", and an owner not
        // found in the profiles gets an empty name.
        forms = rows.map { r ->
            val id = r.get("id").str
            FormItem(
                id = id,
                title = r.get("title").str,
                icon = r.get("icon").text,
                status = r.get("status").text ?: "draft",
                shareToken = r.get("share_token").str,
                ownerName = profiles[r.get("owner_id").str] ?: "",
                responses = subCount[id] ?: 0,
                updatedAt = r.get("updated_at").text,
            )
        }
        loaded = true
    }

    fun create() {
        // Guards against a second tap while a create request is still in flight.
        if (creating) return
        scope.launch {
            creating = true
            try {
                // Posts an empty body; the reply is expected to hold the new form under form.id.
                val created = SettingsHTTP.post("/api/forms", emptyMap())
                val id = created.get("form").get("id").str
                // An empty id is thrown so it takes the same toast path as a failed request.
                if (id.isEmpty()) throw IllegalStateException()
                Haptic.success()
                nav.open("/forms/$id")
            } catch (e: Exception) {
                GrowthToasts.show("Couldn't create the form", true)
            }
            // Reached on both success and failure, because the catch swallows the error, so the
            // New form action works again.
            creating = false
        }
    }

    // Removes the form right away and puts the old list back if the request fails.
    fun delete(item: FormItem) {
        // Snapshot taken before removal. A failure restores this whole list, replacing any change
        // made to forms in between.
        val before = forms
        forms = forms.filterNot { it.id == item.id }
        scope.launch {
            try {
                SettingsHTTP.delete("/api/forms/${item.id}")
            } catch (e: Exception) {
                forms = before
                GrowthToasts.show("Couldn't delete the form", true)
            }
        }
    }

    // Runs on first composition and again whenever FormBuilderModel.titlesSaved changes, so edits
    // saved elsewhere show up on return.
    LaunchedEffect(FormBuilderModel.titlesSaved) { load() }

    // The toolbar drives status + search client-side, over the loaded list.
    val needle = query.trim().lowercase()
    val shown = forms.filter { f ->
        (needle.isEmpty() || f.title.lowercase().contains(needle)) &&
            (statusFilter == "all" || f.status == statusFilter)
    }

    Page(
        title = "Forms",
        actions = listOf(
            PageBarAction("New form", Icon.plus) { create() },
            PageBarAction("Search forms", Icon.search, active = searchOpen) {
                // Closing the search also clears the query; otherwise the hidden field would keep
                // filtering the list.
                searchOpen = !searchOpen
                if (!searchOpen) query = ""
            },
            PageBarAction(
                label = "Status",
                icon = Icon.sliders,
                active = statusFilter != "all",
                menu = listOf(
                    PageBarAction("All", selected = statusFilter == "all") { statusFilter = "all" },
                    PageBarAction("Published", selected = statusFilter == "published") { statusFilter = "published" },
                    PageBarAction("Draft", selected = statusFilter == "draft") { statusFilter = "draft" },
                )
            ),
        )
    ) { padding ->
        PullRefresh(onRefresh = { load() }, topPadding = padding.calculateTopPadding()) {
            Column(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding())) {
                // Inline search field (the toolbar's magnifier toggles this on/off).
                AnimatedVisibility(visible = searchOpen) {
                    OatField(query, { query = it }, placeholder = "Search forms…", icon = Icon.search,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter))
                }

                when {
                    // Order matters: the spinner shows until the first load ends, "No forms yet"
                    // shows only when nothing loaded at all, and "Nothing found" shows when the
                    // filters hide every form.
                    !loaded -> Loading()
                    forms.isEmpty() -> EmptyState(icon = Icon.clipboard, title = "No forms yet",
                        sub = "Collect leads on your site, then submissions land in your CRM.")
                    shown.isEmpty() -> EmptyState(icon = Icon.search, title = "Nothing found", sub = "Try another search.")
                    else -> LazyColumn(
                        contentPadding = PaddingValues(Metrics.gutter, 4.dp, Metrics.gutter, 120.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keying rows by form id keeps each row's identity stable while filtering
                        // adds and removes items.
                        items(shown, key = { it.id }) { f ->
                            Row(
                                Modifier.fillMaxWidth().clickable(onClick = OpenFormAction(nav, f)),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                DocIcon(f.icon, 28.dp, Icon.clipboard)
                                Column(Modifier.weight(1f)) {
                                    // Titles longer than two lines are cut at maxLines = 2.
                                    Text(f.title.ifEmpty { "Untitled form" }, style = Type.sans(17.sp, FontWeight.SemiBold), maxLines = 2)
                                    Spacer(Modifier.height(3.dp))
                                    FormStatusDot(f.status == "published")
                                }
                                // This inner clickable takes taps on the dots, so they open the
                                // action sheet instead of the form.
                                Box(Modifier.clickable(onClick = OpenFormMenuAction(f, menuForState))) {
                                    IconView(Icon.moreH, 18.dp, color = Palette.ink.copy(0.5f))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Per-form actions sheet.
    menuFor?.let { f ->
        StandardSheet({ menuFor = null }) {
            SheetHeader(f.title.ifEmpty { "Untitled form" }, { menuFor = null })
            Column(Modifier.padding(Metrics.gutter), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The open and copy actions appear only when the form has a public URL.
                f.publicUrl?.let { url ->
                    OatButton("Open public form", icon = Icon.externalLink) { menuFor = null; openUrl(context, url) }
                    OatButton("Copy link", icon = Icon.copy) { menuFor = null; copyToClipboard(context, url); GrowthToasts.show("Link copied") }
                }
                OatButton("Responses", icon = Icon.inbox) { menuFor = null; nav.open("/forms/${f.id}/submissions") }
                // The row disappears at once through the optimistic delete above.
                OatButton("Delete", icon = Icon.trash, destructive = true) { menuFor = null; delete(f) }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * The dot has only two states, so any status other than "published" that callers map to false
 * reads as Draft.
 */
@Composable
fun FormStatusDot(published: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Box(Modifier.size(7.dp).background(if (published) Palette.sage else Palette.ink.copy(0.3f), CircleShape))
        Text(if (published) "Published" else "Draft", style = Type.sans(14.sp, color = Palette.ink.copy(0.55f)))
    }
}

/** `/forms/{id}/submissions` — the responses view. */
@Composable
fun FormResponsesScreen(id: String) {
    // form stays null until the first load, which also leaves fields empty until then.
    var form by remember { mutableStateOf<SJ?>(null) }
    var submissions by remember { mutableStateOf<List<SJ>>(emptyList()) }
    var contactNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var companyNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var loaded by remember { mutableStateOf(false) }
    var opened by remember { mutableStateOf<SJ?>(null) }
    var search by remember { mutableStateOf("") }

    // The form and its submissions load side by side; both must arrive before the contact and
    // company names are resolved.
    suspend fun load(): Unit = coroutineScope {
        val f = async { FormByIdLoader(id)() }
        val s = async { FormSubmissionsLoader(id)() }
        form = f.await()
        submissions = s.await()

        // Resolve linked contact and company names.
        val contactIds = submissions.mapNotNull { it.get("contact_id").text }.distinct()
        val companyIds = submissions.mapNotNull { it.get("company_id").text }.distinct()
        // Skips the query entirely when no submission links a contact.
        if (contactIds.isNotEmpty()) {
            // A failed lookup yields an empty list, so contactNames becomes empty and rows show no
            // contact name.
            val rows = runCatching {
                SettingsDB.json(Db.from("contacts").select("id, name").`in`("id", contactIds)).array
            }.getOrNull() ?: emptyList()
            // The map is replaced only when there are ids to look up, so a refresh that finds no
            // linked contacts keeps the previous map.
            contactNames = rows.associate { it.get("id").str to it.get("name").str }
        }
        if (companyIds.isNotEmpty()) {
            val rows = runCatching {
                SettingsDB.json(Db.from("companies").select("id, name").`in`("id", companyIds)).array
            }.getOrNull() ?: emptyList()
            companyNames = rows.associate { it.get("id").str to it.get("name").str }
        }
        loaded = true
    }

    // Keyed on id, so opening a different form reloads its data.
    LaunchedEffect(id) { load() }

    // SJ.NULL stands in for the definition while form is null, so the field list starts out empty.
    val fields = FormDefinition.fields(form?.get("definition") ?: SJ.NULL)

    Page { padding ->
        PullRefresh(onRefresh = { load() }, topPadding = padding.calculateTopPadding()) {
            val needle = search.trim().lowercase()
            // Matches when any field's answer text contains the needle; labels, contact names and
            // company names are not searched. For example, "acme" matches a submission with a
            // company field answered "ACME Ltd".
            val shown = if (needle.isEmpty()) submissions else submissions.filter { s ->
                fields.any { FormDefinition.answerText(s.get("answers").get(it.get("key").str)).lowercase().contains(needle) }
            }
            Column(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding())) {
                Column(Modifier.padding(horizontal = Metrics.gutter)) {
                    Text(form?.get("title")?.text ?: "Untitled form", style = Type.sans(22.sp, FontWeight.SemiBold))
                    // Counts every submission, not just the filtered ones: 1 gives "1 response", 0
                    // gives "0 responses".
                    Text("${submissions.size} response${if (submissions.size == 1) "" else "s"}",
                        style = Type.sans(13.sp, color = Palette.ink.copy(0.55f)))
                }
                OatField(search, { search = it }, label = "Search responses", placeholder = "Search",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter))
                when {
                    !loaded -> Loading()
                    submissions.isEmpty() -> EmptyState(icon = Icon.inbox, title = "No responses yet", sub = "Submissions to your public form land here.")
                    shown.isEmpty() -> EmptyState(icon = Icon.search, title = "No matches", sub = "Nothing matches “${search.trim()}”.")
                    else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Metrics.gutter, 10.dp, Metrics.gutter, 120.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Keys each row by its submission id.
                        items(shown, key = { it.get("id").str }) { s ->
                            val person = s.get("contact_id").text?.let { contactNames[it] }
                            val company = s.get("company_id").text?.let { companyNames[it] }
                            Column(
                                Modifier.fillMaxWidth().clickable { opened = s },
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // Joins whichever names resolved with " · ". With neither name the
                                // string is empty and no line is drawn.
                                val sourced = listOfNotNull(person, company).joinToString(" · ")
                                if (sourced.isNotEmpty()) Text(sourced, style = Type.sans(13.sp, color = Palette.ink.copy(0.55f)))
                                fields.forEach { field ->
                                    val label = field.get("label").text.let { n -> if (n.isNullOrEmpty()) "Field" else n }
                                    Answer(label, FormDefinition.answerText(s.get("answers").get(field.get("key").str)))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // The names are looked up again from the current maps each time the sheet is composed.
    opened?.let { s ->
        val person = s.get("contact_id").text?.let { contactNames[it] }
        val company = s.get("company_id").text?.let { companyNames[it] }
        FormResponseSheet(s, fields, person, company) { opened = null }
    }
}

/**
 * Shows one submission as selectable label-and-answer text, with a button that copies every answer
 * as plain lines.
 */
@Composable
internal fun FormResponseSheet(submission: SJ, fields: List<SJ>, person: String?, company: String?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    StandardSheet(onDismiss) {
        SheetHeader("Response", onDismiss)
        // weight(1f, fill = false) lets the content take at most the space left over, keeping the
        // copy button below it instead of forcing the content to fill the sheet.
        SelectionContainer(Modifier.weight(1f, fill = false)) { FormResponseSheetContent(submission, person, company, fields, context) }
        // Produces one "label: answer" line per field, such as "Budget: 500", in the definition's
        // field order.
        val text = fields.joinToString("\n") { field ->
            val label = field.get("label").let { l -> val n = l.text; if (n.isNullOrEmpty()) "Field" else n }
            "$label: ${FormDefinition.answerText(submission.get("answers").get(field.get("key").str))}"
        }
        Box(Modifier.padding(Metrics.gutter)) { OatButton("Copy answers", icon = Icon.copy) { copyToClipboard(context, text); GrowthToasts.show("Copied") } }
    }
}

/**
 * Shows a small muted label above the answer value.
 */
@Composable
internal fun Answer(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(0.5f)))
        Text(value, style = Type.sans(15.sp, color = Palette.ink))
    }
}

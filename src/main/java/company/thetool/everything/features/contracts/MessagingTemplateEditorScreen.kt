/*
 * Creates or edits one row of email_templates. MessagingTemplateEditorScreen keeps every form
 * field in its own remembered state, fills the pick lists from TemplatesStore and from the
 * profile, component, snippet and template loaders, and for an existing id copies that row's
 * columns into the fields. save() writes all fields back in one insert or update and then asks the
 * store to reload. The Insert, Owner and Category sheets and the chip editor are drawn after the
 * page and open or close through boolean or nullable states. ChipEditSheet edits one attached
 * component or snippet and hands the saved row back through onSaved.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.EditorSheet
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PanelRow
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** /templates/messaging/new */
@Composable
fun NewMessagingTemplateScreen() = MessagingTemplateEditorScreen(null)

/**
 * Creates ([id] null) or edits a messaging template (`email_templates`): name, channels, subject,
 * body with attached components and snippets, owner, sharing, categories, and for a saved one its
 * tags and personas.
 */
@Composable
fun MessagingTemplateEditorScreen(id: String?) {
    val nav = localNav.current
    val scope = rememberCoroutineScope()
    val store = remember { TemplatesStore.shared }
    // A new template has nothing to fetch, so it starts as loaded; an edit shows the skeleton
    // until the effect sets this to true.
    val loaded = remember { mutableStateOf(id == null) }
    val name = remember { mutableStateOf("") }
    // A new template starts on the email channel alone.
    val channels = remember { mutableStateOf(listOf("email")) }
    val subject = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val bodyHtml = remember { mutableStateOf<String?>(null) }
    // Holds "body" or "subject"; it decides which field an inserted variable token is appended to.
    val focus = remember { mutableStateOf("body") }
    val insertOpen = remember { mutableStateOf(false) }
    val components = remember { mutableStateOf<List<J>>(emptyList()) }
    val snippets = remember { mutableStateOf<List<J>>(emptyList()) }
    val ownerOpen = remember { mutableStateOf(false) }
    val owner = remember { mutableStateOf<J?>(null) }
    val profiles = remember { mutableStateOf<List<J>>(emptyList()) }
    // What the Insert sheet offers: the workspace's components, snippets and messaging templates.
    val allComponents = remember { mutableStateOf<List<J>>(emptyList()) }
    val allSnippets = remember { mutableStateOf<List<J>>(emptyList()) }
    val allTemplates = remember { mutableStateOf<List<J>>(emptyList()) }
    val visibility = remember { mutableStateOf("private") }
    val categories = remember { mutableStateOf<List<String>>(emptyList()) }
    val palette = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val categoryOpen = remember { mutableStateOf(false) }
    val newCategory = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // The attached component (true) or snippet (false) whose chip was tapped, edited in place.
    val chipEdit = remember { mutableStateOf<Pair<J, Boolean>?>(null) }

    // Keyed on id, so the loading runs again if the screen is shown for a different template.
    LaunchedEffect(id) {
        // The store is loaded only when it has neither components nor snippets; runCatching
        // swallows a failure, and the effect goes on with whatever the store holds.
        if (store.components.isEmpty() && store.snippets.isEmpty()) runCatching { store.load() }
        palette.value = store.categoryColors
        // The loaders run one after another, and a null result becomes an empty list. Profiles
        // must be in place before the owner is matched below.
        profiles.value = LoadProfiles(scope).load().orEmpty()
        allComponents.value = LoadComponents(scope).load().orEmpty()
        allSnippets.value = LoadSnippets(scope).load().orEmpty()
        // The template being edited is left out of the Insert sheet, so it cannot be inserted into
        // itself.
        allTemplates.value = LoadTemplates(scope).load().orEmpty().filter { it["id"].text != id }
        // The current user's id is used as the default owner of a new template.
        val me = CAPI.me().id
        if (id == null) {
            owner.value = profiles.value.firstOrNull { it["id"].text == me }
            return@LaunchedEffect
        }
        // CancellationException is rethrown so a cancelled load ends quietly. Any other error
        // shows a toast and stops the effect, which leaves loaded unchanged.
        val t = try {
            CAPI.rows(Db.from("email_templates").select("*").eq("id", id).limit(1)).firstOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CToasts.error(e, "Failed to load template")
            return@LaunchedEffect
        }
        if (t != null) {
            name.value = t["name"].text ?: ""
            // An empty or missing channel list falls back to email only.
            channels.value = t["channels"].array.mapNotNull { it.text }.ifEmpty { listOf("email") }
            subject.value = t["subject"].text ?: ""
            body.value = t["body"].text ?: ""
            bodyHtml.value = t["body_html"].text
            visibility.value = t["visibility"].text ?: "private"
            // The categories array wins; when it is empty, the single category column is used, so
            // [] with category "Sales" gives ["Sales"], and both missing gives [].
            categories.value = t["categories"].array.mapNotNull { it.text }.ifEmpty { listOfNotNull(t["category"].text) }
            val ownerId = t["user_id"].text
            // An owner id that matches no loaded profile leaves the owner null.
            owner.value = profiles.value.firstOrNull { it["id"].text == ownerId }
            val componentIds = t["component_ids"].array.mapNotNull { it.text }
            val snippetIds = t["snippet_ids"].array.mapNotNull { it.text }
            // Attached ids are resolved in their stored order against the full lists; an id with
            // no matching row is dropped.
            components.value = componentIds.mapNotNull { c -> allComponents.value.firstOrNull { it["id"].text == c } }
            snippets.value = snippetIds.mapNotNull { s -> allSnippets.value.firstOrNull { it["id"].text == s } }
        } else CToasts.show("Template not found", true)
        loaded.value = true
    }

    fun save() {
        // A blank name is refused before anything is sent.
        if (name.value.isBlank()) { CToasts.show("Template name is required", true); return }
        saving.value = true
        scope.launch {
            // The values are read when the coroutine runs. Subject is stored only when email is a
            // channel, otherwise null. category repeats the first entry of categories. user_id
            // falls back to the current user when no owner is set.
            val values = mapOf(
                "name" to name.value.trim(), "channels" to channels.value,
                "subject" to if (channels.value.contains("email")) subject.value else null,
                "body" to body.value, "body_html" to bodyHtml.value, "visibility" to visibility.value,
                "categories" to categories.value, "category" to categories.value.firstOrNull(),
                "user_id" to (owner.value?.get("id")?.text ?: CAPI.me().id),
                "component_ids" to components.value.mapNotNull { it["id"].text },
                "snippet_ids" to snippets.value.mapNotNull { it["id"].text },
                "updated_at" to Instant.now().toString(),
            )
            // finally clears saving after success and after failure alike, which re-enables the
            // Save action.
            try {
                if (id == null) {
                    val row = CAPI.insert("email_templates", values)
                    CToasts.show("Template created")
                    store.reloadLater()
                    // The new row's edit path replaces the current route instead of being pushed
                    // on top of it.
                    nav.replaceTop("/templates/messaging/${row["id"].text}/edit")
                } else {
                    CAPI.update("email_templates", id, values)
                    CToasts.show("Template saved")
                    store.reloadLater()
                }
            } catch (e: Exception) {
                CToasts.error(e, "Failed to save template")
            } finally {
                saving.value = false
            }
        }
    }

    Page(
        title = if (id == null) "New template" else "Edit template",
        actions = listOf(PageBarAction(label = if (saving.value) "Saving..." else "Save", icon = Icon.check, disabled = saving.value, run = { save() })),
    ) { padding ->
        if (!loaded.value) {
            // The placeholder stands in for the whole form until loading ends.
            CDetailSkeleton(24f, 1, 2, 1, listOf(null to CSkelKind.Fields))
            return@Page
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(top = padding.calculateTopPadding() + 8.dp, bottom = padding.calculateBottomPadding() + 40.dp)
                .padding(horizontal = Metrics.gutter),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CLabel("Name"); CWellField("e.g. Follow-up after demo", value = name.value, onValueChange = { name.value = it })
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CLabel("Channels")
                ChannelFlowContent(channels)(this)
            }
            // The first attached component of type "subject_line", if there is one, is passed down
            // for the subject area.
            val subjectComponent = components.value.firstOrNull { it["type"].text == "subject_line" }
            MessagingTemplateEditorColumnContent(
                channels, subjectComponent, components, snippets, subject, focus, bodyHtml, body, insertOpen,
            ) { row, isComponent, preview ->
                Column(Modifier.fillMaxWidth().tap { chipEdit.value = row to isComponent }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Removing a chip takes that row out of its list by equality.
                    CChip(row["name"].text ?: if (isComponent) "Component" else "Snippet", onRemove = {
                        if (isComponent) components.value = components.value - row else snippets.value = snippets.value - row
                    })
                    if (preview.isNotEmpty()) Text(stripHtml(preview), maxLines = 2, style = Type.caption)
                }
            }
            MessagingTemplateEditorCardContent(id, ownerOpen, owner.value, visibility, categories, palette, categoryOpen)
        }
    }

    // A non-null chipEdit shows the sheet. onSaved swaps the edited row for the saved one in
    // place, so the chip keeps its position.
    chipEdit.value?.let { (row, isComponent) ->
        ChipEditSheet(row, isComponent, onSaved = { saved ->
            if (isComponent) components.value = components.value.map { if (it == row) saved else it }
            else snippets.value = snippets.value.map { if (it == row) saved else it }
            store.reloadLater()
        }) { chipEdit.value = null }
    }
    if (insertOpen.value) {
        EditorSheet(title = "Insert", onDismiss = { insertOpen.value = false }) {
            // Components and snippets are appended only when not already attached. A template's
            // body goes on a new line unless the body is empty or already ends in one, so "Hi"
            // plus "Thanks" becomes "Hi\nThanks". A variable goes to the subject or the body
            // according to focus. Every choice closes the sheet.
            fun insert(choice: InsertChoice) {
                when (choice) {
                    is InsertChoice.Component -> choice.row.let { if (it !in components.value) components.value = components.value + it }
                    is InsertChoice.Snippet -> choice.row.let { if (it !in snippets.value) snippets.value = snippets.value + it }
                    is InsertChoice.Template -> body.value += (if (body.value.isEmpty() || body.value.endsWith("\n")) "" else "\n") + choice.row["body"].text.orEmpty()
                    is InsertChoice.Variable ->
                        if (focus.value == "subject") subject.value += choice.token else body.value += choice.token
                }
                insertOpen.value = false
            }
            CLabel("Components")
            allComponents.value.forEach { c -> PanelRow(title = c["name"].text ?: "Component", icon = Icon.list, onClick = { insert(InsertChoice.Component(c)) }) }
            CLabel("Snippets")
            allSnippets.value.forEach { s -> PanelRow(title = s["name"].text ?: "Snippet", icon = Icon.edit, onClick = { insert(InsertChoice.Snippet(s)) }) }
            CLabel("Templates")
            allTemplates.value.forEach { t -> PanelRow(title = t["name"].text ?: "Template", icon = Icon.mail, onClick = { insert(InsertChoice.Template(t)) }) }
            CLabel("Variables")
            // Four fixed variables, each offered and inserted as {{name}}.
            listOf("first_name", "last_name", "company_name", "job_title").forEach { v ->
                PanelRow(title = "{{$v}}", icon = Icon.tag, onClick = { insert(InsertChoice.Variable("{{$v}}")) })
            }
        }
    }
    if (ownerOpen.value) {
        EditorSheet(title = "Owner", onDismiss = { ownerOpen.value = false }) {
            // Each member is labelled with full_name, else email, else "Member".
            profiles.value.forEach { p ->
                PanelRow(title = p["full_name"].text ?: p["email"].text ?: "Member", icon = Icon.user, onClick = {
                    owner.value = p; ownerOpen.value = false
                })
            }
        }
    }
    if (categoryOpen.value) {
        EditorSheet(title = "Category", onDismiss = { categoryOpen.value = false }) {
            // Offers the workspace categories not yet chosen, sorted by name.
            palette.value.keys.filter { it !in categories.value }.sorted().forEach { c ->
                PanelRow(title = c, icon = Icon.tag, onClick = { categories.value = categories.value + c; categoryOpen.value = false })
            }
            CWellField("New category", value = newCategory.value, onValueChange = { newCategory.value = it })
            CPrimaryButton("Add", icon = Icon.plus, disabled = newCategory.value.isBlank()) {
                // The name is trimmed, and it is added only if it is not already chosen.
                val c = newCategory.value.trim()
                if (c !in categories.value) categories.value = categories.value + c
                // A category the workspace doesn't have yet is created, with the next colour.
                if (c !in palette.value) {
                    // The colour index wraps around the colour list: with 8 colours, a palette of
                    // 5 picks index 5 and a palette of 8 picks index 0 again.
                    val color = CRecipientColors.all[palette.value.size % CRecipientColors.all.size]
                    palette.value = palette.value + (c to color)
                    // The local palette already holds the new colour, so it shows at once; the
                    // category is created in a separate coroutine that nothing waits on.
                    scope.launch { CreateTemplateCategory(c, color)(this) }
                }
                newCategory.value = ""; categoryOpen.value = false
            }
        }
    }
}

/** Edits an attached component's or snippet's text (a first-line component's subject too); Save runs [ChipEditSheetSave]. */
@Composable
private fun ChipEditSheet(row: J, isComponent: Boolean, onSaved: (J) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The subject field is shown only for a component of type "subject_line"; snippets never get
    // one.
    val subjectLine = isComponent && row["type"].text == "subject_line"
    // Both fields start from the row's current body and subject.
    val text = remember { mutableStateOf(row["body"].text ?: "") }
    val subject = remember { mutableStateOf(row["subject"].text ?: "") }
    val saving = remember { mutableStateOf(false) }
    EditorSheet(title = row["name"].text ?: if (isComponent) "Component" else "Snippet", onDismiss = onDismiss) {
        if (subjectLine) { CLabel("Subject Line"); CWellField(value = subject.value, onValueChange = { subject.value = it }) }
        CLabel(if (subjectLine) "First Line" else "Body")
        CWellField(value = text.value, onValueChange = { text.value = it }, minLines = 4)
        // saving disables the button while a save is running, and the same state is handed to
        // ChipEditSheetSave.
        CPrimaryButton(if (saving.value) "Saving..." else "Save", disabled = saving.value) {
            saving.value = true
            scope.launch { ChipEditSheetSave(subjectLine, isComponent, row, onSaved, onDismiss, text, subject, saving).save() }
        }
    }
}

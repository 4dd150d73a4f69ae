/*
 * Shows a support record's comments, custom-field properties and attached files and links as three
 * Compose sections. Each tab keys its remembered state on the entity and id, loads in a
 * LaunchedEffect keyed the same way, and draws a loading, empty, error or content state from that.
 * Writes go through helpers that receive the same state holders (sendSupportComment,
 * SupportService.saveCustomField, saveCustomOption, deleteAssetEntry, addLinkAsset,
 * PickedAssetUploader), so their results flow back into the shown lists. Unsent comment drafts sit
 * in a file-level map that outlives any one composition.
 */
package company.thetool.everything.features.support

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

// The record tabs shared by tickets and partners: comments, custom-field properties and
// attached files/links.

/** Reloads [entityType] [entityId]'s comments into [comments]; a failure lands in [failed]. */
internal suspend fun loadComments(
    entityType: String, entityId: String,
    comments: MutableState<List<SupportComment>>, failed: MutableState<String?>,
) {
    // On success the list is replaced whole and any earlier error is cleared, so a retry that
    // works hides the old message.
    try {
        comments.value = SupportService.comments(entityType, entityId)
        failed.value = null
    } catch (e: Exception) {
        // The list keeps its previous contents on failure; only the error text changes.
        failed.value = e.message ?: "Couldn't load comments"
    }
}

/** Each record's unsent comment, by "entity:id" (a deal's too, by "deal:id"). */
internal val commentDrafts = mutableMapOf<String, MutableState<String>>()

/** Comments on a record, oldest first, with a box to add one. */
@Composable
internal fun SupportCommentsTab(entity: String, id: String) {
    val scope = rememberCoroutineScope()
    // Keyed on entity and id, so switching to another record starts from an empty list and no
    // error.
    val comments = remember(entity, id) { mutableStateOf<List<SupportComment>>(emptyList()) }
    val failed = remember(entity, id) { mutableStateOf<String?>(null) }
    // The draft outlives the tab, so one typed and left for another tab is there on coming back.
    val draft = remember(entity, id) { commentDrafts.getOrPut("$entity:$id") { mutableStateOf("") } }
    // Not keyed, so a send still in flight keeps the button disabled even after the record
    // changes.
    val sending = remember { mutableStateOf(false) }
    // Restarts the load whenever entity or id changes; an earlier load for the old record is
    // cancelled.
    LaunchedEffect(entity, id) { loadComments(entity, id, comments, failed) }
    SupportSection("Comments", comments.value.size) {
        // The empty text shows only when nothing failed; after a failure the error line below
        // stands alone.
        if (comments.value.isEmpty() && failed.value == null) SupportQuiet("No comments yet.")
        comments.value.forEach { c ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // "?" is passed to the avatar when the author has no name.
                Avatar(c.authorName ?: "?", c.authorAvatarUrl, 26.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Joins the author and the relative time with " · "; an empty relative time
                    // turns into null and is dropped, so only the name shows.
                    Text(
                        listOfNotNull(c.authorName ?: "Teammate", SupportFormat.relative(c.createdAt).ifEmpty { null }).joinToString(" · "),
                        style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary),
                    )
                    Text(supportPlainMentions(c.body), style = Type.sans(14.sp, color = Palette.ink))
                }
            }
        }
        failed.value?.let { Text(it, style = Type.sans(13.sp, color = Palette.danger)) }
        BrandField(
            value = draft.value, onValueChange = { draft.value = it },
            placeholder = "Add a comment…", singleLine = false, modifier = Modifier.fillMaxWidth(),
        )
        // Trimmed, so a draft of only spaces leaves the button disabled and surrounding whitespace
        // is never sent.
        val body = draft.value.trim()
        // The button passes the sending flag, the draft, the list and the error state to
        // sendSupportComment, which owns resetting them.
        OatButton(
            if (sending.value) "Sending…" else "Comment", icon = Icon.send, enabled = body.isNotEmpty() && !sending.value,
            onClick = { scope.launch { sendSupportComment(entity, id, body, sending, draft, comments, failed) } },
        )
    }
}

/** A custom field's value as text: a list joins its items; nothing is a dash. */
private fun fieldText(v: SJ?): String = when {
    // A missing value and a value whose exists is false both read as a dash.
    v == null || !v.exists -> "—"
    // For example, an array with items "a" and "b" reads "a, b"; an array whose items have no text
    // falls back to the dash.
    v.isArray -> v.array.mapNotNull { it.text }.joinToString(", ").ifEmpty { "—" }
    // Only a pure boolean becomes Yes or No; a value that also has a string form falls through to
    // its text.
    v.bool != null && v.string == null -> if (v.isTrue) "Yes" else "No"
    else -> v.text ?: "—"
}

/** The record's custom fields (definitions for [entity], values of record [id]). [compact] leaves
 *  the card's header out. */
@Composable
internal fun SupportPropertiesTab(entity: String, id: String, compact: Boolean = false) {
    // First holds the field definitions and second holds values keyed by field id; null means
    // still loading.
    var fields by remember(entity, id) { mutableStateOf<Pair<List<SJ>, Map<String, SJ>>?>(null) }
    var failed by remember(entity, id) { mutableStateOf<String?>(null) }
    // The id of the field whose editor is open. Tapping the open row closes it, and tapping
    // another row moves the editor there.
    var editing by remember(entity, id) { mutableStateOf<String?>(null) }
    LaunchedEffect(entity, id) {
        // A failure sets only the error, and a later success does not clear it. The error is shown
        // only while fields is still null.
        try { fields = SupportService.customFields(entity, id) } catch (e: Exception) { failed = e.message ?: "Couldn't load properties" }
    }
    val body: @Composable () -> Unit = {
        val f = fields
        when {
            // A failed load shows its message in place of the skeleton.
            f == null && failed != null -> SupportQuiet(failed!!)
            f == null -> SupportDetailSkeleton()
            f.first.isEmpty() -> SupportQuiet("No properties set up for this record type.")
            else -> f.first.forEach { def ->
                val fieldId = def["id"].str
                Row(
                    Modifier.fillMaxWidth().tap { editing = if (editing == fieldId) null else fieldId },
                    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label tries name, then label, then key, then the literal "Field".
                    Text(
                        def["name"].text ?: def["label"].text ?: def["key"].text ?: "Field",
                        Modifier.weight(1f), style = Type.sans(13.sp, color = Palette.secondary),
                    )
                    Text(fieldText(f.second[fieldId]), style = Type.sans(14.sp, color = Palette.ink))
                }
                // A saved option swaps in the returned definition for this field id, and a saved
                // value is wrapped with SJ.of into the values map. Either way the row updates
                // without reloading.
                if (editing == fieldId) SupportFieldEditor(def, f.second[fieldId], id, { saved ->
                    fields = fields?.let { (defs, values) -> defs.map { if (it["id"].str == fieldId) saved else it } to values }
                }) { value -> fields = fields?.let { (defs, values) -> defs to values + (fieldId to SJ.of(value)) } }
            }
        }
    }
    // Compact draws the rows in a plain column with no section card or header.
    if (compact) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { body() }
    else SupportSection("Properties") { body() }
}

/** One custom field's editor under its row: a field with options picks one (or several) and adds a new one through
 *  saveCustomOption; any other field is typed. Each value is saved for record [entityId] with saveCustomField. */
@Composable
private fun SupportFieldEditor(field: SJ, value: SJ?, entityId: String, onFieldSaved: (SJ) -> Unit, onValueSaved: (Any?) -> Unit) {
    val scope = rememberCoroutineScope()
    // Any data_type containing "multi" makes the option chips toggle a list instead of picking one
    // value.
    val multiple = "multi" in field["data_type"].str
    // Normalises the current value to a list of texts: the items of an array, one item for a
    // scalar, empty for null.
    val current = value?.let { v -> if (v.isArray) v.array.mapNotNull { it.text } else listOfNotNull(v.text) }.orEmpty()
    // On success, onValueSaved gets the raw value that was sent, not a server echo. A failure
    // shows only a toast and leaves the shown value unchanged.
    val save: (Any?) -> Unit = { v ->
        scope.launch {
            runCatching { SupportService.saveCustomField(field["id"].str, entityId, v) }
                .onSuccess { onValueSaved(v) }.onFailure { SupportToasts.show("Couldn't save the field") }
        }
    }
    // With options, the draft is the name of a new option and starts empty; otherwise it is the
    // value being typed and starts at the current value.
    var draft by remember(field["id"].str) { mutableStateOf(if (field["options"].isArray) "" else current.firstOrNull().orEmpty()) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (field["options"].isArray) {
            val options = field["options"].array.map { it["value"].str to it["color"].text }
            SupportFlow {
                options.forEach { (option, _) ->
                    SupportFilterChip(option, option in current) {
                        // For a multi field with current ["a"], tapping "b" saves ["a","b"] and
                        // tapping "a" saves []; a single field saves the bare option.
                        save(if (!multiple) option else if (option in current) current - option else current + option)
                    }
                }
            }
            BrandField(value = draft, onValueChange = { draft = it }, placeholder = "New option", modifier = Modifier.fillMaxWidth())
            // The draft is cleared before the save starts, so a second tap cannot send the same
            // name twice.
            OatButton("Add option", icon = Icon.plus, enabled = draft.isNotBlank(), onClick = {
                val name = draft.trim(); draft = ""
                scope.launch { saveCustomOption(options, name, onFieldSaved, field, save, multiple, current) }
            })
        } else {
            BrandField(value = draft, onValueChange = { draft = it }, placeholder = "Value", modifier = Modifier.fillMaxWidth())
            // A blank entry is saved as null, not as an empty string.
            OatButton("Save", icon = Icon.check, onClick = { save(draft.trim().ifEmpty { null }) })
        }
    }
}

/** Files and links attached to a record; a tap opens one, the trash removes it, and a link can be added or a file attached. */
@Composable
internal fun SupportAssetsCard(entity: String, id: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val assets = remember(entity, id) { mutableStateOf<List<SJ>>(emptyList()) }
    var link by remember(entity, id) { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }
    val failed = remember(entity, id) { mutableStateOf<String?>(null) }
    // Built again on each composition, with the current entity and id, the uploading flag and the
    // list.
    val onPicked = PickedAssetUploader(scope, context, entity, id, uploading, assets)
    // A cancelled pick returns a null uri, and nothing is uploaded.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(onPicked) }
    LaunchedEffect(entity, id) {
        // A cancellation, such as the record changing mid-load, is not shown as an error.
        runCatching { loadAssets(entity, id, assets) }
            .onSuccess { failed.value = null }
            .onFailure { if (it !is kotlinx.coroutines.CancellationException) failed.value = it.message ?: "Couldn't load files and links" }
    }
    SupportSection("Files & links", assets.value.size) {
        if (assets.value.isEmpty() && failed.value == null) SupportQuiet("Nothing attached yet.")
        failed.value?.let { Text(it, style = Type.sans(13.sp, color = Palette.danger)) }
        assets.value.forEach { a ->
            val url = a["url"].text
            // The title falls back to the url, then to "Untitled".
            val title = a["title"].text ?: url ?: "Untitled"
            // Only an asset with a url can be tapped. startActivity runs inside runCatching, so a
            // url that no app can open does nothing.
            SupportEntityLine(
                title = title,
                subtitle = a["kind"].text?.let { SupportFormat.titled(it) },
                onClick = url?.let { u -> { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) }; Unit } },
                trailing = {
                    IconView(Icon.trash, 16.dp, tint = Palette.secondary, modifier = Modifier.semanticsLabel("Remove $title").tap {
                        // Gone from the list at once; deleteAssetEntry reloads it only when the delete fails.
                        assets.value = assets.value - a
                        scope.launch { deleteAssetEntry(a, entity, id, assets) }
                    })
                },
            ) { IconView(Icon.file, 18.dp, tint = Palette.secondary) }
        }
        BrandField(value = link, onValueChange = { link = it }, placeholder = "Paste a link…", modifier = Modifier.fillMaxWidth())
        // Trimmed and cleared before launching, so the field empties at once whatever the outcome.
        OatButton("Add link", icon = Icon.link, enabled = link.isNotBlank(), onClick = {
            val url = link.trim(); link = ""
            scope.launch { addLinkAsset(entity, id, url, assets) }
        })
        OatButton(if (uploading.value) "Uploading…" else "Attach file", icon = Icon.file, enabled = !uploading.value, onClick = { pick.launch("*/*") })
    }
}

/** The "Other Conversations" tab's load, under the name the detail content uses. */
internal suspend fun kotlinx.coroutines.CoroutineScope.loadMessages(model: TicketDetailModel) = loadAccountConversations(model)

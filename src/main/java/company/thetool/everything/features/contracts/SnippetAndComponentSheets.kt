/*
 * Compose sheets for creating and editing snippets and email components, with a shared
 * Private/Public picker and footer. Each sheet keeps its fields in remembered state seeded once
 * from the passed record and treats a null id as create mode. In edit mode, a LaunchedEffect keyed
 * on the fields cancels and relaunches a debounced save job held in an AutoSave object, and the
 * footer shows that object's status text. In create mode nothing saves until the footer's save
 * button, which rejects a blank name and is disabled while the saving flag is set. Closing an edit
 * sheet flushes a still-pending save before dismissing.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppSession
import company.thetool.everything.features.automation.EditorSheet
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Strip HTML to plain text. */
fun stripHtml(s: String): String =
    s.replace(Regex("<[^>]+>"), " ").replace("&nbsp;", " ").replace(Regex("\\s+"), " ").trim()

/** Private/Public segmented picker. */
@Composable
fun SharingPicker(visibility: String, onChange: (String) -> Unit) {
    // Both options get equal width through weight(1f). Tapping calls onChange with the option's
    // value but keeps no local selection, so the caller must store the value and pass it back as
    // visibility for the highlight to move.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CLabel("Sharing")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for ((v, label, icon) in listOf(
                Triple("private", "Private - only you", Icon.lock),
                Triple("public", "Public - visible to team", Icon.globe),
            )) {
                // The comparison is an exact string match, so a visibility other than "private" or
                // "public" leaves both options unhighlighted.
                val sel = visibility == v
                Row(
                    Modifier.weight(1f).height(38.dp).clip(ContinuousShape(12.dp))
                        .background(if (sel) Palette.oat else Palette.card)
                        .border(1.dp, if (sel) Palette.ink.copy(alpha = .5f) else Palette.hairline, ContinuousShape(12.dp))
                        .tap { Haptic.selection(); onChange(v) }.padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconView(icon, 13.dp)
                    Text(label, maxLines = 1, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink))
                }
            }
        }
    }
}

/**
 * isDone picks the layout. Edit sheets show the auto-save status and a Done button. Create sheets
 * show Cancel and the save button, which is disabled while saving so a second tap cannot start
 * another create.
 */
@Composable
private fun SheetFooter(isDone: Boolean, status: String, saving: Boolean, saveLabel: String,
                        onCancel: () -> Unit, onDone: () -> Unit, onSave: () -> Unit) {
    Column {
        // A 0.5dp spacer with a background serves as the divider line above the buttons.
        Spacer(Modifier.fillMaxWidth().height(0.5.dp).background(Palette.hairline))
        Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            if (isDone) {
                Text(status, style = Type.caption); Spacer(Modifier.weight(1f))
                CPrimaryButton("Done", onClick = onDone)
            } else {
                OatButton("Cancel", onClick = onCancel); Spacer(Modifier.weight(1f))
                CPrimaryButton(if (saving) "Saving..." else saveLabel, onClick = onSave, enabled = !saving)
            }
        }
    }
}

/** Snippet create/edit sheet. */
@Composable
fun SnippetSheet(snippet: J?, onChange: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember has no keys, so these values are read only once. If a different snippet is passed
    // while the sheet stays composed, the fields keep the old text. The MutableState objects are
    // kept as well as the delegates because the helper functions below take them as parameters.
    val nameState = remember { mutableStateOf(snippet?.let { it["name"].text } ?: "") }
    val bodyState = remember { mutableStateOf(snippet?.let { it["body"].text } ?: "") }
    val visibilityState = remember { mutableStateOf(snippet?.let { it["visibility"].text } ?: "private") }
    val savingState = remember { mutableStateOf(false) }
    var name by nameState
    var body by bodyState
    var visibility by visibilityState
    var saving by savingState
    // auto outlives recompositions and is shared by the effect, close() and the footer, which
    // reads its status.
    val auto = remember { AutoSave() }
    // A null id means create mode, which turns off auto-save and the flush on close.
    val id = snippet?.let { it["id"].text }

    // The effect also runs on first composition with the seeded values. Without this flag, opening
    // an edit sheet would schedule a save of unchanged data straight away.
    var skipInit by remember { mutableStateOf(true) }

    // Auto-save after a field stops changing (edit mode only); the first run is skipped.
    LaunchedEffect(name, body, visibility) {
        if (skipInit) { skipInit = false; return@LaunchedEffect }
        if (id == null || name.isBlank()) return@LaunchedEffect
        // Each change cancels the pending save and starts a new timer, giving a debounce. With
        // edits at 0s, 1s and 2s, a single save fires at about 2.7s.
        auto.job?.cancel()
        // The helper gets the state objects rather than snapshots of the strings. The job runs in
        // the composition scope, so it is cancelled if the sheet leaves composition without
        // close().
        auto.job = scope.launch { autoSaveSnippet(id, auto, onChange, nameState, bodyState, visibilityState) }
    }
    // A pending edit is flushed in AppSession.scope, which outlives the sheet; create mode never auto-saves.
    fun close() = if (id != null) closeSnippetSheet(id, auto, onDismiss, nameState, onChange, bodyState, visibilityState) else onDismiss()

    // onClose goes through close(), so dismissing the sheet this way flushes a pending edit just
    // as Done does.
    EditorSheet(
        title = if (snippet == null) "New Snippet" else "Edit Snippet",
        onClose = ::close,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            CLabel("Name"); CWellField("e.g. Closing paragraph", value = name, onValueChange = { name = it })
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            CLabel("Body")
            CWellField("Write your snippet content...", value = body, onValueChange = { body = it }, minLines = 6)
        }
        SharingPicker(visibility) { visibility = it }
        // A non-null snippet picks the Done layout, so onSave is reachable only when creating.
        SheetFooter(snippet != null, auto.status, saving, "Create Snippet", onCancel = onDismiss,
            onDone = ::close,
            onSave = {
                if (name.isBlank()) CToasts.show("Snippet name is required", true)
                else { saving = true; scope.launch { createSnippet(onChange, onDismiss, nameState, bodyState, visibilityState, savingState) } }
            })
    }
}

/** Component create/edit sheet (type-aware fields). */
@Composable
fun ComponentSheet(component: J? = null, onChange: () -> Unit,
                   onOpen: ((String) -> Unit)? = null, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(component?.let { it["name"].text } ?: "") }
    var type by remember { mutableStateOf(component?.let { it["type"].text } ?: "subject_line") }
    var subject by remember { mutableStateOf(component?.let { it["subject"].text } ?: "") }
    var body by remember { mutableStateOf(component?.let { it["body"].text } ?: "") }
    var visibility by remember { mutableStateOf(component?.let { it["visibility"].text } ?: "private") }
    var saving by remember { mutableStateOf(false) }
    val auto = remember { AutoSave() }
    val id = component?.let { it["id"].text }
    // info is recomputed on each composition from the current type and supplies the menu icon and
    // text, plus the fallback label and hint for the body.
    val info = ComponentTypes.info(type)

    // subject is sent as null for any type other than subject_line. For example, type "cta" with
    // subject "Hi" yields "subject" to null, so saving clears the stored subject while the local
    // text stays and reappears if the type is switched back.
    fun values() = mapOf(
        "name" to name.trim(), "type" to type,
        "subject" to (if (type == "subject_line") subject else null),
        "body" to body, "visibility" to visibility,
    )

    // Status moves from "Saving…" to "Saved", and onChange runs only after a successful update.
    // CancellationException is rethrown so that a debounce job cancelled by a newer edit is not
    // reported as a failed save. Any other failure resets the status and shows an error toast.
    suspend fun save(id: String) {
        auto.status = "Saving\u2026"
        try {
            // updated_at is stamped with Instant.now().toString(), an ISO-8601 UTC instant string.
            CAPI.update("email_components", id, values() + ("updated_at" to Instant.now().toString()))
            auto.status = "Saved"; onChange()
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { auto.status = "Changes save automatically"; CToasts.show("Failed to save component", true) }
    }

    var skipInit by remember { mutableStateOf(true) }

    // The same skip-first-run and debounce pattern as the snippet sheet, with a fixed 1500 ms
    // delay. Edits at 0s and 1s give a single save at about 2.5s.
    LaunchedEffect(name, type, subject, body, visibility) {
        if (skipInit) { skipInit = false; return@LaunchedEffect }
        if (id == null || name.isBlank()) return@LaunchedEffect
        auto.job?.cancel()
        auto.job = scope.launch {
            delay(1500)
            save(id)
        }
    }
    fun close() {
        // The flush happens only while the job is still active, either waiting out the delay or
        // mid-save. The job is cancelled and the save is relaunched in AppSession.scope, which is
        // not tied to this composable, so it finishes after onDismiss.
        if (id != null && auto.job?.isActive == true && name.isNotBlank()) {
            auto.job?.cancel()
            AppSession.scope.launch { save(id) }
        }
        onDismiss()
    }

    EditorSheet(
        title = if (component == null) "New Component" else "Edit Component",
        onClose = ::close,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            CLabel("Name"); CWellField("e.g. ROI-focused opener", value = name, onValueChange = { name = it })
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            CLabel("Type")
            // Picking an item changes type. That reruns the auto-save effect and switches which
            // fields, labels and hints are shown below.
            GlassMenu(trigger = {
                Row(Modifier.fillMaxWidth().height(40.dp).clip(ContinuousShape(14.dp))
                    .background(Palette.card).border(1.dp, Palette.hairline, ContinuousShape(14.dp))
                    .padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconView(info.icon, 14.dp, tint = Palette.ink)
                    Spacer(Modifier.width(8.dp))
                    Text(info.long, style = Type.sans(12.sp, color = Palette.ink), modifier = Modifier.weight(1f))
                    IconView(Icon.chevronDown, 13.dp, tint = Palette.inkSecondary)
                }
            }) {
                ComponentTypes.all.forEach { c ->
                    item(c.long, c.icon, selected = c.value == type, onClick = { type = c.value })
                }
            }
        }
        if (type == "subject_line") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CLabel("Subject Line")
                CWellField("e.g. Quick question about {{company_name}}", value = subject, onValueChange = { subject = it })
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Three types get fixed labels and hints, and any other type falls back to info.label
            // and info.help.
            CLabel(when (type) { "subject_line" -> "First Line"; "cta" -> "Call to Action"; "value_prop" -> "Value Proposition"; else -> info.label })
            CWellField(
                when (type) { "subject_line" -> "The opening line that hooks the reader..."
                    "cta" -> "The action you want them to take..."
                    "value_prop" -> "The core value you deliver..."
                    else -> info.help },
                value = body, onValueChange = { body = it },
                minLines = if (type == "subject_line") 3 else 6,
            )
        }
        SharingPicker(visibility) { visibility = it }
        // The button appears only in edit mode with a handler. It calls close() first, so a
        // pending edit is flushed before navigating to the component's path.
        if (id != null && onOpen != null) {
            OatButton("Open component", icon = Icon.externalLink, onClick = {
                close()
                onOpen("/templates/components/$id")
            })
        }
        SheetFooter(component != null, auto.status, saving, "Create Component", onCancel = onDismiss,
            onDone = ::close,
            onSave = {
                if (name.isBlank()) CToasts.show("Component name is required", true)
                else { saving = true; scope.launch {
                    try {
                        // The name is trimmed and subject is passed only for subject_line,
                        // matching values(). The finally block clears saving on success and
                        // failure alike, re-enabling the button after an error.
                        OrgClient.createComponent(name.trim(), type, if (type == "subject_line") subject else null, body, visibility)
                        CToasts.show("Component created"); onChange(); onDismiss()
                    } catch (e: Exception) { CToasts.show("Failed to create component", true) } finally { saving = false }
                } }
            })
    }
}

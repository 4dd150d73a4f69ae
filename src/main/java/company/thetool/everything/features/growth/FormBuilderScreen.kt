/*
 * Shows and edits one form's blocks. FormBuilderScreen builds a FormBuilderModel for the id, loads
 * it, and keeps four pieces of screen state: the field being edited, a draft button label, and
 * flags for renaming the button and for adding a block. The page content sets those states. The
 * sheets at the end of FormBuilderScreen open from them and write back through the model's update,
 * renameButton and add, using the app's scope. BlockView and FormBlockField draw a block as the
 * filled-in form would look, while FormFieldSheet and FormAddBlockSheet collect the edits.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppSession
import company.thetool.everything.features.settings.copyToClipboard
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.webCard
import kotlinx.coroutines.launch

/** The block types the add sheet offers, as (type, label). */
internal val formBlockChoices = listOf(
    "text", "textarea", "email", "phone", "url", "number", "date", "select", "radio", "checkboxes", "checkbox", "file",
).map { it to FBField.typeLabel(it) }

/** One builder block drawn as the filled-in form would show it. */
@Composable
internal fun BlockView(block: FBBlock, onField: (FBField) -> Unit, onButton: (String) -> Unit) {
    // Each block gets 6 dp of padding above and below, and the lines inside one block are spaced 6
    // dp apart.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An empty Text block is shown as "Image", because image blocks are carried as their plain
        // text and may have none.
        when (val k = block.kind) {
            is FBKind.Field -> FormBlockField(k.f)
            is FBKind.Row -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Every column gets weight 1f, so the row's width is split evenly; three fields
                // get a third each.
                k.fields.forEach { f -> Column(Modifier.weight(1f)) { FormBlockField(f) } }
            }
            is FBKind.Button -> Text(
                k.label,
                Modifier.webCard(12.dp),
                style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink),
            )
            is FBKind.Title -> Text(k.text, style = Type.sans(20.sp, FontWeight.SemiBold, Palette.ink))
            is FBKind.Text -> Text(k.text.ifEmpty { "Image" }, style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.8f)))
        }
    }
}

/**
 * Emits its lines with no layout of its own, so they stack in the caller's column and take its 6
 * dp spacing, including inside a row's column. A required field's label gets " *". The card line
 * shows the placeholder, or the type label when the placeholder is empty, followed by " · " and
 * the options when there are any; placeholder "Pick one" with options A and B reads "Pick one · A,
 * B".
 */
@Composable
private fun FormBlockField(f: FBField) {
    Text(f.label + if (f.required) " *" else "", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
    Text(
        f.placeholder.ifEmpty { FBField.typeLabel(f.fieldType) } + if (f.options.isNotEmpty()) " · " + f.options.joinToString(", ") else "",
        Modifier.fillMaxWidth().webCard(10.dp),
        style = Type.sans(13.sp, color = Palette.secondary),
    )
    // Help text is drawn only when present, so a field without it takes no extra line.
    if (f.helpText.isNotEmpty()) Text(f.helpText, style = Type.sans(12.sp, color = Palette.secondary))
}

/**
 * Passes the block and the three shared states to FormBuilderBlockContent unchanged.
 */
@Composable
internal fun FormBuilderBlock(
    block: FBBlock,
    editing: MutableState<FBField?>,
    buttonLabel: MutableState<String>,
    renamingButton: MutableState<Boolean>,
) = FormBuilderBlockContent(block, editing, buttonLabel, renamingButton)

/** The form designer: title, blocks, field properties, publish, share and delete. */
@Composable
fun FormBuilderScreen(id: String) {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on id, so opening another form builds a new model; the sheet states below have no key
    // and carry over.
    val model = remember(id) { FormBuilderModel(id) }
    val editing = remember { mutableStateOf<FBField?>(null) }
    val buttonLabel = remember { mutableStateOf("") }
    val renamingButton = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf(false) }

    // Loads once per id, and again whenever the id changes.
    LaunchedEffect(id) { model.load() }

    // There are no actions until the model reports the form found. listOfNotNull drops "Copy link"
    // while publicUrl is null, so a form without a public URL shows three actions.
    Page(
        title = "Form",
        actions = if (!model.found) emptyList() else listOfNotNull(
            PageBarAction(if (model.published) "Unpublish" else "Publish", Icon.check, onClick = togglePublishAction(model, scope)),
            model.publicUrl?.let { url -> PageBarAction("Copy link", Icon.copy, onClick = { copyToClipboard(context, url); GrowthToasts.show("Copied") }) },
            PageBarAction("Submissions", Icon.navForms, onClick = { nav.push("/forms/$id/submissions") }),
            PageBarAction("Delete form", Icon.trash, destructive = true, onClick = { scope.launch { deleteFormAndGoBack(model, nav) } }),
        ),
    ) { padding ->
        // The model's delayed saves wait on the app's scope, so an edit made just before the page is left is sent.
        FormBuilderPageContent(model, AppSession.scope, editing, buttonLabel, renamingButton, adding).Content(padding)
    }

    // The field sheet opens whenever editing holds a field. Saving sends the edited copy to the
    // model and then clears editing, which closes the sheet; dismissing only clears it.
    editing.value?.let { f -> FormFieldSheet(f, onDismiss = { editing.value = null }) { model.update(it, AppSession.scope); editing.value = null } }
    if (renamingButton.value) {
        // Save stays disabled while the label is blank, and the label is trimmed before
        // renameButton gets it.
        EditorSheet(title = "Button", onDismiss = { renamingButton.value = false }, canSave = buttonLabel.value.isNotBlank(), onSave = {
            model.renameButton(buttonLabel.value.trim(), AppSession.scope)
            renamingButton.value = false
        }) {
            LabeledField("Label", buttonLabel.value) { buttonLabel.value = it }
        }
    }
    // Adding a block hands the choice to the model on the app's scope and then closes the sheet.
    if (adding.value) FormAddBlockSheet(onDismiss = { adding.value = false }) { model.add(it, AppSession.scope); adding.value = false }
}

/** The properties of one field. */
@Composable
internal fun FormFieldSheet(field: FBField, onDismiss: () -> Unit, onSave: (FBField) -> Unit) {
    // The drafts are seeded from field once, when the sheet enters composition; nothing reaches
    // the caller until save.
    val label = remember { mutableStateOf(field.label) }
    val placeholder = remember { mutableStateOf(field.placeholder) }
    val help = remember { mutableStateOf(field.helpText) }
    val required = remember { mutableStateOf(field.required) }
    val options = remember { mutableStateOf(field.options) }
    // Save needs a non-blank label. Only the label is trimmed, and copy keeps the field's key,
    // name, type and any other properties as they were.
    EditorSheet(title = FBField.typeLabel(field.fieldType), onDismiss = onDismiss, canSave = label.value.isNotBlank(), onSave = {
        onSave(field.copy(label = label.value.trim(), placeholder = placeholder.value, helpText = help.value, required = required.value, options = options.value))
    }) {
        LabeledField("Label", label.value) { label.value = it }
        LabeledField("Placeholder", placeholder.value, "Optional") { placeholder.value = it }
        LabeledField("Help text", help.value, "Optional") { help.value = it }
        FormToggle(title = "Required", checked = required.value) { required.value = it }
        // Only the three choice types get an options editor; for other types the options pass
        // through unchanged.
        if (field.fieldType in setOf("select", "radio", "checkboxes")) {
            Text("Options", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
            FormTags("Add an option", options.value) { options.value = it }
        }
    }
}

/** Picks what to add: a field type, a heading, a paragraph or the submit button. */
@Composable
internal fun FormAddBlockSheet(onDismiss: () -> Unit, onAdd: (FormBuilderModel.Add) -> Unit) {
    // The sheet opens with the plain text field type chosen and an empty text.
    val kind = remember { mutableStateOf("text") }
    val text = remember { mutableStateOf("") }
    // Twelve field types followed by three non-field entries; the labels of the field types come
    // from FBField.typeLabel.
    val choices = formBlockChoices + listOf("heading" to "Heading", "paragraph" to "Paragraph", "button" to "Submit button")
    // Add is always enabled. A blank heading becomes "Heading" and a blank button becomes
    // "Submit", while a paragraph keeps its text even when empty. Any other kind value is taken as
    // a field type for FormBuilderModel.Add.Field.
    EditorSheet(title = "Add a block", onDismiss = onDismiss, saveLabel = "Add", onSave = {
        onAdd(
            when (kind.value) {
                "heading" -> FormBuilderModel.Add.Heading(text.value.ifBlank { "Heading" })
                "paragraph" -> FormBuilderModel.Add.Paragraph(text.value)
                "button" -> FormBuilderModel.Add.Button(text.value.ifBlank { "Submit" })
                else -> FormBuilderModel.Add.Field(kind.value)
            },
        )
    }) {
        FormChoice(choices, kind.value) { kind.value = it }
        // The text box shows only for the three non-field kinds. Its text is kept when switching
        // kinds and is ignored for field types.
        if (kind.value in setOf("heading", "paragraph", "button")) LabeledField("Text", text.value) { text.value = it }
    }
}

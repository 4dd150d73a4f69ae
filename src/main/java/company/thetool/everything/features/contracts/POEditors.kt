/*
 * Editors for a purchase order held in PurchaseOrderStore: its line items, its design theme, and
 * the email that accompanies its document. Line and design edits call store methods directly
 * (removeLine, updateLine, addLine, updateTheme), and store.locked hides or disables every editing
 * control. The email editor works differently: it writes each part to the documents table through
 * CAPI.update when a field loses focus or leaves composition. It also records the last saved value
 * per document and column in a file-level map, so that reopening the editor shows those values
 * ahead of the source it was given.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppSession
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/** The linked person's chip avatar. */
@Composable
fun LinkedPersonContent(person: CPickedRecord) = Avatar(person.name, person.imageUrl, 18.dp)

/** The linked company's chip logo. */
@Composable
fun LinkedCompanyContent(company: CPickedRecord) = CompanyLogo(company.name, company.domain, 18.dp)

/** The order's lines: name, quantity and unit price to edit, a remove cross, and an add-product menu. */
@Composable
fun POLineItemsEditor(store: PurchaseOrderStore) {
    // locked is read once per composition and gates the remove cross, the number fields and the
    // add menu.
    val locked = store.locked
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        store.lineItems.forEach { li ->
            val lineId = li["id"].text ?: return@forEach
            Column(
                Modifier.fillMaxWidth().clip(ContinuousShape(12.dp)).background(Palette.ground).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(POTotals.name(li), Modifier.weight(1f), maxLines = 1, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                    Text(POCopy.money(POTotals.lineTotal(li), store.currency), style = Type.sans(13.sp, color = Palette.ink))
                    if (!locked) {
                        // The whole line object is handed to removeLine, not just its id.
                        Box(Modifier.size(28.dp).clip(CircleShape).tap { store.removeLine(li) }, contentAlignment = Alignment.Center) {
                            IconView(Icon.close, 11.dp, tint = Palette.secondary)
                        }
                    }
                }
                // A locked order shows only the name and total of each line.
                if (!locked) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LineNumberField("Qty", li["quantity"], Modifier.weight(1f)) { store.updateLine(lineId, mapOf("quantity" to it)) }
                    // The unit price is wrapped in a JsonPrimitive from POTotals.price, so the
                    // field starts from the same price the line total uses.
                    LineNumberField("Unit price", J(kotlinx.serialization.json.JsonPrimitive(POTotals.price(li))), Modifier.weight(1f)) {
                        store.updateLine(lineId, mapOf("unit_price" to it))
                    }
                }
            }
        }
        if (!locked) {
            // The add-product menu's open flag lives here and is set true by the trigger button.
            val menu = remember { mutableStateOf(false) }
            GlassMenu(state = menu, trigger = { OatButton("Add product", Icon.plus) { menu.value = true } }) {
                // Each option is labelled "name · subtitle", and a tap adds it through addLine.
                store.options.forEach { o -> item("${o.name} \u00b7 ${o.subtitle}", onClick = { store.addLine(o) }) }
                // With no options, the menu shows a single disabled entry.
                if (store.options.isEmpty()) item("No products yet", enabled = false, onClick = {})
            }
        }
    }
}

@Composable
private fun LineNumberField(label: String, value: J, modifier: Modifier, onValue: (Double) -> Unit) {
    // The text is remembered per stored number, so when the store's value changes the field is
    // reset to POTotals.qty of the new number; a missing number starts as an empty string.
    val text = remember(value.double) { mutableStateOf(value.double?.let { POTotals.qty(it) } ?: "") }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = Type.caption)
        CWellField("0", text.value, KeyboardType.Decimal) { typed ->
            text.value = typed
            // Text that does not parse, such as "" or "abc", changes only the local text and
            // leaves the store untouched.
            typed.toDoubleOrNull()?.let(onValue)
        }
    }
}

/**
 * These are the swatches shown; the stored accent is matched against them ignoring case.
 */
private val poAccents = listOf("#5780FF", "#1D1D22", "#11A389", "#E5484D", "#F5A524", "#8E4EC6")

/** The order's look: accent colour, font, and the shadow and inner boxes switches. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PODesignEditor(store: PurchaseOrderStore) {
    val theme = store.theme
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CLabel("Accent")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The tap is disabled while locked, and only the swatch equal to theme.accent shows
            // the check, so an accent outside this list shows none.
            poAccents.forEach { hex ->
                Box(
                    Modifier.size(28.dp).clip(CircleShape).background(POTheme.color(hex))
                        .tap(!store.locked) { store.updateTheme { it.copy(accent = hex) } },
                    contentAlignment = Alignment.Center,
                ) { if (theme.accent.equals(hex, true)) IconView(Icon.check, 12.dp, tint = Palette.onAccent) }
            }
        }
        CLabel("Font")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // POTheme.fonts is iterated as key/name pairs; the key is what gets stored.
            POTheme.fonts.forEach { (key, name) ->
                CTogglePill(name, selected = theme.font == key, onSelect = { if (!store.locked) store.updateTheme { it.copy(font = key) } })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both toggles flip the value inside the updateTheme lambda, reading it from the
            // lambda's argument rather than from the theme captured above.
            CTogglePill("Shadow", selected = theme.shadow, onSelect = { if (!store.locked) store.updateTheme { it.copy(shadow = !it.shadow) } })
            CTogglePill("Inner boxes", selected = theme.subBoxes, onSelect = { if (!store.locked) store.updateTheme { it.copy(subBoxes = !it.subBoxes) } })
        }
    }
}

/** The email parts [PrepareEmailEditor] saved, by document and column: what it shows when it opens again, over its source read at load. */
private val savedEmailParts = mutableMapOf<String, String?>()

/**
 * The email that goes out with document [documentId]: subject, greeting, body and sign-off, saved
 * to the document as each field is left. Unset parts start from [defaults].
 */
@Composable
fun PrepareEmailEditor(documentId: String, linked: J? = null, defaults: EmailDefaults? = null, doc: J? = null) {
    // When a linked document is given, its columns take precedence over doc as the starting text.
    val source = linked ?: doc
    // The app's scope, so that a save started as the sheet closes outlives it.
    val scope = AppSession.scope
    // Each part is a documents column, its caption and its default; the column name also keys the
    // saved map and the remembered state.
    val parts = listOf(
        Triple("email_subject", "Subject", defaults?.subject),
        Triple("email_greeting", "Greeting", defaults?.greeting),
        Triple("email_body", "Message", defaults?.body),
        Triple("email_signoff", "Sign-off", defaults?.signoff),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CLabel("EMAIL")
        parts.forEach { (column, label, fallback) ->
            val key = "$documentId/$column"
            // Starting text is chosen in order: saved map entry, source column, default, then "".
            // A part saved blank is stored as null, so it reopens empty rather than falling back
            // to its default, because the key is present in the map.
            val text = remember(documentId, column) { mutableStateOf(if (key in savedEmailParts) savedEmailParts[key].orEmpty() else source?.get(column)?.text ?: fallback ?: "") }
            val focused = remember(documentId, column) { mutableStateOf(false) }
            // rememberUpdatedState lets the dispose and focus callbacks, which are created once,
            // always call the latest lambda and so see the current text.
            val save = rememberUpdatedState {
                // With an empty documentId nothing is saved, neither to the map nor to the server.
                if (documentId.isNotEmpty()) {
                    // Text is trimmed, and a blank result becomes null so the column is cleared.
                    val value = text.value.trim().ifEmpty { null }
                    // The map is written before the request, so it holds the value even while the
                    // update is pending or after it fails.
                    savedEmailParts[key] = value
                    scope.launch {
                        try {
                            CAPI.update("documents", documentId, mapOf(column to value))
                        } catch (e: Exception) {
                            CToasts.error(e, "Failed to save email")
                        }
                    }
                }
            }
            // Closing the sheet while the field has focus saves what was typed, as leaving it does.
            DisposableEffect(documentId, column) { onDispose { if (focused.value) save.value() } }
            Text(label, style = Type.caption)
            CWellField(
                label, text.value,
                modifier = Modifier.onFocusChanged { state ->
                    if (focused.value && !state.hasFocus) save.value()
                    // Focus is recorded after the check, so a save only fires on the change from
                    // focused to unfocused.
                    focused.value = state.hasFocus
                },
                minLines = if (column == "email_body") 4 else 1,
            ) { text.value = it }
        }
    }
}

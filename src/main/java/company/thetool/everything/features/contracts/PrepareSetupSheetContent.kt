/*
 * Renders a sheet for setting up a document: a recipient list with add and remove, a grid of field
 * types, options for some field types, a CC list, an email editor and a visibility menu. The class
 * holds no state of its own. Every value arrives through the constructor, and every change leaves
 * through a callback or one of the three MutableState holders, so the sheet only changes when the
 * caller supplies new values. Adding and removing recipients suspend, so they are launched on the
 * given scope through helper functions. A field type can only be chosen while a recipient is
 * active.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.AreaToggle
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.searchPill
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The callbacks and MutableState holders belong to the caller. Writing nameState, emailState or
 * pickerState here therefore changes the caller's state directly. Values such as activeRecipient
 * and activeType are read-only here, and changes go out through their matching on-callbacks.
 */
class PrepareSetupSheetContent(
    private val documentId: String,
    private val cc: List<J>,
    private val onCc: (List<J>) -> Unit,
    private val doc: J?,
    private val recipients: List<J>,
    private val me: CAPI.Me,
    private val selfAdded: Boolean,
    private val scope: CoroutineScope,
    private val onAdd: suspend (name: String, email: String) -> Unit,
    private val activeRecipient: String?,
    private val onActiveRecipient: (String?) -> Unit,
    private val onRemove: suspend (J) -> Unit,
    private val pickerState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val activeType: String?,
    private val onDismiss: () -> Unit,
    private val onActiveType: (String?) -> Unit,
    private val autoDate: Boolean,
    private val onAutoDate: (Boolean) -> Unit,
    private val dropdownOptions: List<String>,
    private val dropdownMulti: Boolean,
    private val onDropdown: (List<String>, Boolean) -> Unit,
    private val numberFormat: String?,
    private val onNumberFormat: (String?) -> Unit,
) {
    /**
     * Emits several sibling sections and dividers with no wrapping container, so the caller's
     * enclosing layout decides how they stack.
     */
    @Composable fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text("Recipients", style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
            // The index ri picks the avatar colour, so the colour depends on the recipient's
            // position in the list, not on its id.
            for ((ri, r) in recipients.withIndex()) {
                // A row is highlighted when its "id" text equals activeRecipient; the highlight
                // changes its background and draws a thicker, darker border.
                val active = activeRecipient == r["id"].text
                val rowShape = ContinuousShape(12.dp)
                Row(
                    Modifier.fillMaxWidth().clip(rowShape)
                        .background(if (active) Palette.oat else Palette.card).border(
                            if (active) 1.5.dp else 1.dp,
                            if (active) Palette.ink.copy(alpha = 0.5f) else Palette.hairline,
                            rowShape,
                        ).tap {
                            // Tapping always selects this recipient. Tapping the row that is
                            // already active selects it again rather than clearing it, unlike the
                            // field-type buttons below, which toggle.
                            Haptic.selection(); onActiveRecipient(r["id"].text)
                        }.padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A recipient with no email text passes an empty string, so the logo view
                    // always receives a non-null value.
                    RecipientLogoView(email = r["email"].text ?: "", color = CRecipientColors.at(ri))
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        Text(buildAnnotatedString {
                            append(r["name"].text ?: "")
                            if (me.email.isNotEmpty() && (r["email"].text ?: "").equals(
                                    me.email,
                                    ignoreCase = true
                                )
                            ) withStyle(SpanStyle(color = Palette.secondary, fontSize = 12.sp)) { append("  (you)") }
                        }, maxLines = 1, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                        Text(r["email"].text ?: "", maxLines = 1, style = Type.caption)
                    }
                    // The removal runs in a coroutine because onRemove suspends. If r.raw is null,
                    // the tap gives haptic feedback but removes nothing.
                    Box(Modifier.size(30.dp).tap { Haptic.light(); scope.launch { r.raw?.let { removeSetupEntry(onRemove, it) } } }, contentAlignment = Alignment.Center) {
                        IconView(Icon.trash, size = 14.dp, tint = Palette.secondary)
                    }
                }
            }
            // Shown only while the user's email is known and they are not yet a signer.
            if (me.email.isNotEmpty() && !selfAdded) {
                // Adds the user through onAdd with the details from me. The button disappears once
                // the caller reports selfAdded as true.
                OatButton("Add Myself as Signer", icon = Icon.user, onClick = {
                    scope.launch { addSetupMe(onAdd, me) }
                })
            }
            // This row only sets pickerState to true and never sets it back to false; the caller's
            // state holds the flag after that.
            Row(
                Modifier.fillMaxWidth().height(40.dp).searchPill().tap { Haptic.light(); pickerState.value = true }.padding(
                    horizontal = 12.dp
                ), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                IconView(Icon.search, size = 14.dp, tint = Palette.secondary)
                Text("Search people...", style = Type.sans(15.sp, color = Palette.secondary))
            }
            Text(
                "OR ADD MANUALLY", modifier = Modifier.padding(top = 4.dp),
                style = Type.sans(10.sp, FontWeight.Medium, Palette.secondary).copy(letterSpacing = 0.6.sp)
            )
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Both text fields read and write the caller-owned states, so whatever is typed
                // survives recomposition of this sheet.
                CLabel("Name"); CWellField("Jane Smith", nameState.value) { nameState.value = it }
                CLabel("Email"); CWellField(
                "jane@example.com",
                emailState.value,
                keyboardType = KeyboardType.Email
            ) { emailState.value = it }
            }
            Row(verticalAlignment = Alignment.Top) {
                Spacer(Modifier.weight(1f))
                OatButton("Add", icon = Icon.plus, onClick = {
                    val n = nameState.value.trim()
                    val e = emailState.value.trim()
                    if (n.isEmpty() || e.isEmpty()) return@OatButton
                    nameState.value = ""; emailState.value = ""
                    // Skip an email that is already among the recipients.
                    if (recipients.none { (it["email"].text ?: "").equals(e, ignoreCase = true) }) scope.launch { addSetupNameEmail(onAdd, n, e) }
                })
            }
        }
        PrepareSetupSheetDivider()
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Field Types", style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
            Text("Select a field type, then tap the document to place it.", style = Type.caption)
            // Splits the types into rows of two, so an odd count leaves one button alone on the
            // last row.
            for (row in PrepareTypes.all.chunked(2)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    for (t in row) {
                        // isActive compares each type's key with activeType; at most one button
                        // highlights, because activeType holds a single value.
                        val isActive = activeType == t.type
                        val typeShape = ContinuousShape(10.dp)
                        Row(
                            Modifier.weight(1f).height(40.dp)
                                .alpha(if (activeRecipient == null) 0.45f else 1f)
                                .clip(typeShape).background(if (isActive) Palette.oat else Palette.card).border(
                                    if (isActive) 2.dp else 1.dp,
                                    if (isActive) Palette.ink.copy(alpha = 0.6f) else Palette.hairline,
                                    typeShape,
                                ).tap {
                                    // With no active recipient, taps are ignored entirely, with no
                                    // haptic feedback and no callback.
                                    if (activeRecipient == null) return@tap
                                    // Tapping the active type sends null, which deselects it;
                                    // tapping any other type sends that type's key.
                                    Haptic.selection(); onActiveType(if (isActive) null else t.type)
                                }.padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            IconView(t.icon, size = 14.dp)
                            Text(t.label, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                        }
                    }
                }
            }
            // The signing-date lock toggle appears only while the "date" type is selected, and it
            // reports changes through onAutoDate.
            if (activeType == "date") {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconView(Icon.lock, size = 12.dp)
                    Text("Lock to signing date", style = Type.sans(13.sp, color = Palette.ink), modifier = Modifier.weight(1f))
                    AreaToggle(value = autoDate, onValue = onAutoDate, glyph = Palette.ink)
                }
            }
            if (activeType == "dropdown") {
                // Options for the next dropdown placed; a placed field is edited via its gear.
                Column(
                    Modifier.fillMaxWidth().border(1.dp, Palette.hairline, ContinuousShape(12.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each callback passes the current value of the other setting, so onDropdown
                    // always receives both the options and the multi-select flag together.
                    DropdownOptionsEditor(
                        options = dropdownOptions,
                        multi = dropdownMulti,
                        onOptions = { onDropdown(it, dropdownMulti) },
                        onMulti = { onDropdown(dropdownOptions, it) },
                    )
                    Text("These apply to the next dropdown you place. Tap a placed field's gear to edit it later.",
                        style = Type.sans(11.sp, color = Palette.secondary))
                }
            }
            if (activeType == "number") {
                // Format for the next number placed; a placed field is edited via its gear.
                Column(
                    Modifier.fillMaxWidth().border(1.dp, Palette.hairline, ContinuousShape(12.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The chosen format goes straight to onNumberFormat, and a null value is
                    // passed through unchanged.
                    NumberFormatPicker(value = numberFormat, onChange = onNumberFormat)
                    Text("Applies to the next number you place. Tap a placed field's gear to edit it later.",
                        style = Type.sans(11.sp, color = Palette.secondary))
                }
            }
            // This hint shows whenever no recipient is active, whatever type is selected.
            if (activeRecipient == null) Text(
                "Add and select a recipient before placing fields.",
                style = Type.caption
            )
            // The button appears only when both a type and a recipient are active; tapping it just
            // calls onDismiss.
            if (activeType != null && activeRecipient != null) CPrimaryButton(
                "Place on document",
                icon = Icon.check,
                onClick = onDismiss
            )
        }
        PrepareSetupSheetDivider()
        // Shows the CC list in editable mode, with changes reported through onCc.
        CCList(documentId = documentId, cc = cc, editable = true, onCc = onCc)
        PrepareSetupSheetDivider()
        PrepareEmailEditor(documentId = documentId, doc = doc)
        PrepareSetupSheetDivider()
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "VISIBILITY",
                style = Type.sans(11.sp, FontWeight.SemiBold, Palette.secondary).copy(letterSpacing = 0.6.sp)
            )
            // Falls back to "workspace" when doc is null or it has no "visibility" text.
            val vis = doc?.let { it["visibility"].text } ?: "workspace"
            CVisibilityMenu(docId = documentId, current = vis)
        }
    }
}

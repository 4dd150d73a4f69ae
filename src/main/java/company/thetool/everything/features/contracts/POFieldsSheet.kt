/*
 * Builds the order form's editing sheet and the field widgets its sections use. Text fields edit
 * the store locally through setLocal while typing and persist through store.commit(field), or a
 * caller-supplied onCommit, when focus leaves or the field is disposed. Date buttons write a
 * column name into a shared datePick state, and record pickers set a POPicker state; POFieldsSheet
 * watches both and shows a second sheet for whichever is set, applying the result to the store and
 * clearing the state. Sections switch between the order form and invoice layouts on
 * store.isInvoice. The file also holds a loading skeleton for detail screens.
 */
package company.thetool.everything.features.contracts

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.time.LocalDate
import java.time.LocalDateTime

/** Which record picker the order form's sheet has open. */
sealed interface POPicker {
    data object Autofill : POPicker
    data object LinkPerson : POPicker
    data object LinkCompany : POPicker
    /**
     * side is passed unchanged to store.addSigner once a record is chosen.
     */
    data class Signer(val side: String) : POPicker
}

/**
 * A text field of the order bound to column [field]: typing edits it locally, leaving the field
 * (or closing the sheet while it has focus) saves it ([onCommit] instead when given). [label] titles it; a locked order only shows it.
 */
@Composable
fun poFieldsSheetField(
    store: PurchaseOrderStore,
    locked: Boolean,
    placeholder: String,
    field: String,
    label: String? = null,
    multiline: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    bold: Boolean = false,
    onCommit: (() -> Unit)? = null,
) {
    // Keyed by field, so a composable reused for another column starts unfocused.
    val focused = remember(field) { mutableStateOf(false) }
    // Closing the sheet while the field has focus commits what was typed, as leaving it does.
    val commit = rememberUpdatedState { onCommit?.invoke() ?: store.commit(field) }
    // Only a field that still has focus commits on disposal, which avoids committing a second time
    // after a normal blur.
    DisposableEffect(field) { onDispose { if (focused.value) commit.value() } }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (label != null) {
            Text(label, style = Type.sans(12.sp, if (bold) FontWeight.SemiBold else FontWeight.Normal, Palette.secondary))
        }
        // The shown value is store[field].string, with null shown as empty; a locked field fades
        // to 0.6 and drops typed text, but leaving it still runs the commit.
        CWellField(
            placeholder, store[field].string ?: "", keyboardType,
            modifier = Modifier.alpha(if (locked) 0.6f else 1f).onFocusChanged { state ->
                if (focused.value && !state.hasFocus) commit.value()
                // Focus is recorded after the check, so the commit fires only on the change from
                // focused to unfocused.
                focused.value = state.hasFocus
            },
            minLines = if (multiline) 3 else 1,
        ) { if (!locked) store.setLocal(field, it) }
    }
}

/** [poFieldsSheetField] as the sections spell it. */
@Composable
fun field(
    store: PurchaseOrderStore, locked: Boolean, placeholder: String, field: String, label: String? = null,
    multiline: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text,
) = poFieldsSheetField(store, locked, placeholder, field, label, multiline, keyboardType)

/**
 * [poFieldsSheetField] in the decompiled spelling: [label] is the placeholder, [labelShown] the
 * column and [value] the title.
 */
@Composable
fun POFieldsSheetField(
    store: PurchaseOrderStore,
    locked: Boolean,
    label: String = "",
    labelShown: String,
    value: String? = null,
    multiline: Boolean = false,
    bold: Boolean = false,
) = poFieldsSheetField(store, locked, label, labelShown, value, multiline, bold = bold)

/** [poFieldsSheetField] titled first: [title], then the column [field]. */
@Composable
fun POFieldsSheetField(
    title: String,
    field: String,
    store: PurchaseOrderStore,
    locked: Boolean,
    placeholder: String = "",
    keyboard: KeyboardType = KeyboardType.Text,
    multiline: Boolean = false,
) = poFieldsSheetField(store, locked, placeholder, field, title, multiline, keyboard)

/** A date column of the order as a button; a tap names the column in [datePick] (the sheet shows the picker). */
@Composable
fun POFieldsSheetDateButton(
    store: PurchaseOrderStore,
    locked: Boolean,
    datePick: androidx.compose.runtime.MutableState<String>,
    label: String,
    field: String,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = Type.sans(12.sp, color = Palette.secondary))
        // A tap stores the column name in datePick, which POFieldsSheet watches to open its date
        // sheet; nothing happens while locked.
        Row(
            Modifier.fillMaxWidth().height(42.dp).clip(ContinuousShape(14.dp)).background(Palette.field)
                .tap(!locked) { datePick.value = field }.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconView(Icon.calendar, 14.dp, tint = Palette.secondary)
            // POCopy.date returns null for a missing or unreadable date, which shows "Pick a
            // date"; the grey colour applies only when the raw value is null.
            Text(POCopy.date(store[field].text) ?: "Pick a date", maxLines = 1,
                style = Type.sans(14.sp, color = if (store[field].text == null) Palette.secondary else Palette.ink))
        }
    }
}

/**
 * A lowercase alias that forwards every argument unchanged.
 */
@Composable
fun poFieldsSheetDateButton(
    store: PurchaseOrderStore, locked: Boolean, datePick: androidx.compose.runtime.MutableState<String>,
    label: String, field: String, modifier: Modifier = Modifier,
) = POFieldsSheetDateButton(store, locked, datePick, label, field, modifier)

/** Downloads the order as a PDF and opens it. */
suspend fun purchaseOrderActions(store: PurchaseOrderStore, context: Context) = downloadAndOpenPdf(store, context)

/**
 * The order form's fields sheet: title, dates, parties, products, terms, payment, signers,
 * email and design, each saved as it is edited.
 */
@Composable
fun POFieldsSheet(store: PurchaseOrderStore, onDismiss: () -> Unit) {
    val locked = store.locked
    val invoice = store.isInvoice
    // An empty string means no date picker is open; any other value names the column being picked.
    val datePick = remember { mutableStateOf("") }
    val picker = remember { mutableStateOf<POPicker?>(null) }
    // Bank and signer drafts are remembered at sheet level so typed values outlast the sections'
    // recompositions.
    val bankDraft = remember { mutableStateMapOf<String, String>() }
    val signerName = remember { mutableStateMapOf<String, String>() }
    val signerEmail = remember { mutableStateMapOf<String, String>() }
    StandardSheet(onDismiss, skipPartiallyExpanded = true) {
        SheetHeader(if (invoice) "Invoice fields" else "Order fields", onClose = onDismiss)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Metrics.gutter)
                .padding(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // PurchaseOrderTitleSection returns a composable, which is invoked immediately with
            // ().
            POSheetSection("Title") { PurchaseOrderTitleSection(store, locked)() }
            POSheetSection("Dates") { DatesAndCurrencySection(invoice, store, locked, datePick) }
            POSheetSection(if (invoice) "Bill from" else "Your company") { SellerSection(invoice, store, locked) }
            POSheetSection(if (invoice) "Bill to" else "Customer") { BuyerSection(store, locked, invoice, picker) }
            POSheetSection("Products") { LineItemsSection(store) }
            // Order forms get term, terms and conditions and signers; invoices get comments and
            // payment instead.
            if (!invoice) {
                POSheetSection("Term") { PurchaseOrderTermsSection(store, locked, datePick)() }
                POSheetSection("Terms and conditions") { POFieldsSheetTermsSection(locked, store) }
                POSheetSection("Signers") { SignersSectionContent(store, locked, signerName, signerEmail, picker)(this) }
            } else {
                POSheetSection("Comments") { NotesSection(store, locked) }
                POSheetSection("Payment") { PaymentMethodSection(store, locked, bankDraft) }
            }
            // The email and visibility sections appear only when the order has a linked document.
            store.linkedDoc?.let { linked ->
                POSheetSection("Email") { EmailSection(invoice, store, locked, linked) }
                POSheetSection("Visibility") { LinkedVisibilitySection(linked) }
            }
            POSheetSection("Design") { POFieldsSheetDesignSection(store) }
        }
    }
    // The date sheet is emitted after the fields sheet, so it shows on top of it.
    if (datePick.value.isNotEmpty()) {
        val field = datePick.value
        // The first ten characters of the column are parsed; a missing or unparsable value opens
        // the picker on today.
        val current = store[field].text?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
        StandardSheet({ datePick.value = "" }) {
            // Only the date part is kept and stored as ISO yyyy-MM-dd through patch, and clearing
            // datePick closes the sheet.
            BrandDatePicker(current.atStartOfDay(), onValueChange = { picked: LocalDateTime ->
                store.patch(mapOf(field to picked.toLocalDate().toString()))
                datePick.value = ""
            }, label = "Pick a date", parts = DateParts.Date, inline = true)
        }
    }
    // Companies are listed only for LinkCompany; every other picker lists people, and signers must
    // have an email.
    picker.value?.let { p ->
        CRecordPickerSheet(
            if (p == POPicker.LinkCompany) CRecordKind.Company else CRecordKind.Person,
            requireEmail = p is POPicker.Signer,
            // Auto-fill and linking a person read the person's company with them.
            select = if (p == POPicker.Autofill || p == POPicker.LinkPerson) "*, company:companies!contacts_company_id_fkey(*)" else null,
            onDismiss = { picker.value = null },
        ) { r ->
            picker.value = null
            // The when is exhaustive over the sealed POPicker, and a signer without an email is
            // added with "".
            when (p) {
                POPicker.Autofill -> store.applyPerson(r)
                POPicker.LinkPerson -> store.linkPerson(r)
                POPicker.LinkCompany -> store.linkCompany(r)
                is POPicker.Signer -> store.addSigner(p.side, r.name, r.email ?: "")
            }
        }
    }
}

@Composable
private fun POSheetSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Section titles are uppercased at draw time, so callers pass them in normal case.
        Text(title.uppercase(), style = Type.sans(11.sp, FontWeight.SemiBold, Palette.secondary).copy(letterSpacing = 0.6.sp))
        content()
    }
}

/** A loading placeholder for a detail screen: a title bar, then blocks of [blocks]' kinds. */
@Composable
fun CDetailSkeleton(titleSize: Float, titleLines: Int, chips: Int, metaLines: Int, blocks: List<Pair<String?, CSkelKind>>) {
    val fill = Palette.skeleton
    Column(Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each title bar spans 70% of the width and is 1.2 times titleSize in dp tall: a titleSize
        // of 24 gives 28.8 dp.
        repeat(titleLines) {
            Box(Modifier.fillMaxWidth(0.7f).height((titleSize * 1.2f).dp).clip(ContinuousShape(8.dp)).background(fill))
        }
        repeat(metaLines) { Box(Modifier.fillMaxWidth(0.45f).height(12.dp).clip(ContinuousShape(6.dp)).background(fill)) }
        // The chip row is drawn only when chips is above zero, each chip taking 20% of the width.
        if (chips > 0) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            repeat(chips) { Box(Modifier.height(24.dp).fillMaxWidth(0.2f).clip(ContinuousShape(12.dp)).background(fill)) }
        }
        blocks.forEach { (title, kind) ->
            if (title != null) Text(title, style = Type.sans(13.sp, FontWeight.SemiBold, Palette.secondary))
            // Document blocks reserve 420 dp, timeline and field blocks 140 dp, and any other kind
            // 60 dp; each is a minimum height.
            val height = when (kind) {
                CSkelKind.Document -> 420.dp
                CSkelKind.Timeline, CSkelKind.Fields -> 140.dp
                else -> 60.dp
            }
            Box(Modifier.fillMaxWidth().heightIn(min = height).clip(ContinuousShape(14.dp)).background(fill))
        }
    }
}

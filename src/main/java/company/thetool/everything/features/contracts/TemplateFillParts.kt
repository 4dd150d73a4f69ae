/*
 * Builds the inputs of the template fill sheet: headings, sections, text and date inputs, a date
 * picker sheet and an editable table of quote lines. The inputs show the values they are given and
 * report changes through callbacks, leaving the caller to store them. The one exception is the
 * quantity text buffer in the line table. Dates pass between PODateCapsuleInput and PODateSheet as
 * "yyyy-MM-dd" strings, and null means the date was cleared. LineItemTable never changes the list
 * it receives; each edit builds a new list and hands it to onChange.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.time.LocalDate
import java.time.LocalDateTime

// The template fill sheet's fields.

/** A small caps heading above a field. */
@Composable
internal fun FieldLabel(text: String) {
    // Renders 10sp semibold text in the secondary colour with 0.6sp letter spacing.
    Text(text, style = Type.sans(10.sp, FontWeight.SemiBold, Palette.secondary).copy(letterSpacing = 0.6.sp))
}

/** A titled group of the fill sheet. */
@Composable
internal fun SheetSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The 12dp top padding separates consecutive sections, and items inside a section are spaced
    // 8dp apart.
    Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FieldLabel(title)
        content()
    }
}

/** A text field; with a [placeholder] the [label] stands above it, else it is the placeholder. */
@Composable
internal fun CapsuleInput(
    label: String,
    value: String,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // With a placeholder, the label appears as a heading and the placeholder goes inside the
        // well. Without one, there is no heading and the label goes inside; CapsuleInput("Name",
        // v) shows "Name" only as the hint.
        if (placeholder != null) CLabel(label)
        CWellField(placeholder ?: label, value = value, keyboardType = keyboardType, onValueChange = onChange)
    }
}

/** A date field as a button; [onChoose] opens the date sheet. */
@Composable
internal fun PODateCapsuleInput(label: String, value: String, placeholder: String, onChoose: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        CLabel(label)
        Row(
            Modifier.fillMaxWidth().height(42.dp).clip(ContinuousShape(14.dp)).background(Palette.field)
                .tap(onClick = onChoose).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconView(Icon.calendar, 14.dp, tint = Palette.secondary)
            // Shows the formatted date from POCopy.date, or the placeholder when that returns
            // null. An empty value draws in the secondary colour.
            Text(POCopy.date(value) ?: placeholder, maxLines = 1,
                style = Type.sans(14.sp, color = if (value.isEmpty()) Palette.secondary else Palette.ink))
        }
    }
}

/** Picks a date ("yyyy-MM-dd") for [title]; Clear gives null. */
@Composable
internal fun PODateSheet(title: String, value: String?, onDismiss: () -> Unit, onChange: (String?) -> Unit) {
    // Only the first ten characters are parsed, so a value with a time after the date still reads
    // as its date. A null or unparseable value starts the picker at today.
    val current = value?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
    StandardSheet(onDismiss) {
        // A pick reports the date as LocalDate.toString, which is "yyyy-MM-dd", and then closes
        // the sheet.
        BrandDatePicker(current.atStartOfDay(), onValueChange = { picked: LocalDateTime ->
            onChange(picked.toLocalDate().toString()); onDismiss()
        }, label = title, parts = DateParts.Date, inline = true)
        Row(Modifier.fillMaxWidth().padding(16.dp)) {
            // Clear reports null before closing, so the caller can tell a cleared date from a
            // dismissal, which reports nothing.
            OatButton("Clear", icon = Icon.close) { onChange(null); onDismiss() }
        }
    }
}

/** The quote's lines: quantity, price and discount per line, and the total. */
@Composable
internal fun LineItemTable(
    lines: MutableList<QuoteLine>,
    products: List<J>,
    onChange: (List<QuoteLine>) -> Unit,
    onAddLine: () -> Unit,
    onPickProduct: (Int) -> Unit,
) {
    // Copies the list, replaces index i and reports the copy; the incoming lines list itself is
    // never written to.
    fun set(i: Int, line: QuoteLine) = onChange(lines.toMutableList().also { it[i] = line })
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        lines.forEachIndexed { i, line ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A line with an empty name shows "Item". Tapping the name asks the caller to
                    // pick a product for line i.
                    Text(line.name.ifEmpty { "Item" }, Modifier.weight(1f).tap { onPickProduct(i) }, maxLines = 1,
                        style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                    Text(CMoney.format(line.total, "USD"), style = Type.sans(13.sp, color = Palette.ink))
                    IconView(Icon.close, 12.dp, tint = Palette.secondary,
                        modifier = Modifier.padding(start = 8.dp).tap { onChange(lines.filterIndexed { j, _ -> j != i }) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Remembered by position in the loop, this keeps the user's raw quantity
                        // text.
                        var qtyText by remember { mutableStateOf("") }
                        // While the typed text parses to the current quantity, it is shown as
                        // typed, such as "2.50". Otherwise the quantity is shown without a
                        // trailing ".0", so 3.0 reads "3". Text that does not parse, including an
                        // empty field, is ignored and the quantity stays as it was.
                        CWellField("Qty", value = if (qtyText.toDoubleOrNull() == line.quantity) qtyText else line.quantity.toString().removeSuffix(".0"), keyboardType = KeyboardType.Decimal,
                            onValueChange = { v -> v.toDoubleOrNull()?.let { qtyText = v; set(i, line.copy(quantity = it)) } })
                    }
                    Column(Modifier.weight(1f)) {
                        // Price shows Double.toString, so 5 reads "5.0". As with quantity, text
                        // that does not parse is dropped.
                        CWellField("Price", value = line.price.toString(), keyboardType = KeyboardType.Decimal,
                            onValueChange = { v -> v.toDoubleOrNull()?.let { set(i, line.copy(price = it)) } })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    GlassMenu(trigger = { DiscountTypeFace(line.discountType)() }) {
                        // Offers three discount kinds, and the line's current kind is marked
                        // selected.
                        listOf("none" to "None", "percent" to "Percent (%)", "fixed" to "Fixed ($)").forEach { (k, l) ->
                            item(l, selected = line.discountType == k, onClick = { set(i, line.copy(discountType = k)) })
                        }
                    }
                    // The amount field shows only for "percent" or "fixed". Choosing "none" hides
                    // it but keeps discountValue on the line.
                    if (line.discountType == "percent" || line.discountType == "fixed") Column(Modifier.width(120.dp)) {
                        CWellField("Discount", value = line.discountValue.toString(), keyboardType = KeyboardType.Decimal,
                            onValueChange = { v -> v.toDoubleOrNull()?.let { set(i, line.copy(discountValue = it)) } })
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // "Add line" appears only when there are products to choose from.
            if (products.isNotEmpty()) OatButton("Add line", icon = Icon.plus, onClick = onAddLine)
            androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
            // The total is the sum of each line's total, formatted as USD.
            Text("Total " + CMoney.format(lines.sumOf { it.total }, "USD"), style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink))
        }
    }
}

/*
 * Draws the rows and card bodies of the printed order document. A key/value row and a signature
 * line share one layout: a 104 dp label column and a weighted value that fills the rest of the
 * width, with a faint 1 dp rule standing in when there is nothing to show. Emphasis comes only
 * from the alpha applied to the single ink colour, and type sizes come from POTheme.style. The
 * card-body helpers mostly forward to other composables, and the products body reads line items
 * and currency from PurchaseOrderStore.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Type

/**
 * A document key/value row: the label in a fixed column, then the value, or a thin rule when it
 * is blank. A [placeholder] value is shown faded.
 */
@Composable
fun PODocumentViewKv(theme: POTheme, ink: Color, label: String, value: String?, placeholder: Boolean = false) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The 104 dp label width matches the one in PODocumentViewSignLine, so labels line up
        // across value rows and signature rows.
        Text(label, style = theme.style(12f, color = ink.copy(alpha = 0.55f)), modifier = Modifier.width(104.dp))
        // Only null draws the rule; an empty string still takes this branch and draws an empty
        // Text.
        if (value != null) {
            Text(value, style = theme.style(13f, color = ink.copy(alpha = if (placeholder) 0.45f else 1f))
                .copy(letterSpacing = theme.letterSpacing.em), modifier = Modifier.weight(1f))
        } else {
            // The 10 dp top padding drops the 1 dp rule to about the height of the label's text in
            // this top-aligned row.
            Box(Modifier.weight(1f).padding(top = 10.dp).height(1.dp).background(ink.copy(alpha = 0.25f)))
        }
    }
}

/** [PODocumentViewKv] in the short form the blocks use. */
@Composable
internal fun ColumnScope.kv(theme: POTheme, ink: Color, label: String, value: String?) =
    PODocumentViewKv(theme, ink, label, value)

/**
 * A signature line: once [filled], a stamp on the [signature] colour reading [ghost]; else the
 * ruled line to sign on.
 */
@Composable
fun PODocumentViewSignLine(theme: POTheme, ink: Color, label: String, filled: Boolean, ghost: String, signature: Long) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = theme.style(12f, color = ink.copy(alpha = 0.55f)), modifier = Modifier.width(104.dp))
        if (filled) {
            // The stamp colour is fixed and does not follow the theme or the ink.
            val stamp = Color(0xFF5B7386)
            Box(
                Modifier.weight(1f).height(30.dp).clip(ContinuousShape(8.dp)).background(Color(signature or 0xFF000000))
                    .border(1.dp, stamp.copy(alpha = 0.5f), ContinuousShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) { Text(ghost, style = Type.sans(10.sp, FontWeight.Bold, stamp).copy(letterSpacing = 0.6.sp)) }
        } else {
            // The row is centred vertically, so the rule needs a deeper 16 dp offset to sit low
            // beside the label.
            Box(Modifier.weight(1f).padding(top = 16.dp).height(1.dp).background(ink.copy(alpha = 0.25f)))
        }
    }
}

// The document's card bodies, in the order PODocumentView lays them out.

@Composable internal fun ColumnScope.billToContent(theme: POTheme, ink: Color, r: J) = PODocumentViewBillTo(r, theme, ink)

/**
 * The notes string is passed through unchanged, argument order rearranged to match
 * PODocumentViewNotes.
 */
@Composable internal fun ColumnScope.commentsContent(notes: String, theme: POTheme, ink: Color) = PODocumentViewNotes(notes, theme, ink)

/** The line items: name and quantity × unit price on the left, the line total on the right. */
@Composable
internal fun ColumnScope.productsContent(store: PurchaseOrderStore, theme: POTheme, ink: Color) {
    // With no lines, the hint shows and the forEach below draws nothing.
    if (store.lineItems.isEmpty()) {
        Text("No products yet", style = theme.style(12f, color = ink.copy(alpha = 0.45f)))
    }
    store.lineItems.forEach { li ->
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                Text(POTotals.name(li), style = theme.style(13f, FontWeight.SemiBold, ink))
                // The unit is appended only when POTotals.unit is non-empty: a unit of "month"
                // gives "2 × $50.00 / month", and an empty one gives "2 × $50.00".
                val unit = POTotals.unit(li).let { if (it.isEmpty()) "" else " / $it" }
                Text("${POTotals.qty(li["quantity"].num)} × ${POCopy.money(POTotals.price(li), store.currency)}$unit",
                    style = theme.style(12f, color = ink.copy(alpha = 0.6f)))
            }
            // The right-hand column shows POTotals.lineTotal, formatted in the store's currency
            // like the unit price.
            Text(POCopy.money(POTotals.lineTotal(li), store.currency), style = theme.style(13f, color = ink))
        }
    }
}

/**
 * Rows whose value is null are dropped before the call, so POPaymentDetailsContent only receives
 * label/value pairs that have text; the kv slot is wrapped in a new lambda and context is passed
 * straight through.
 */
@Composable
internal fun ColumnScope.paymentDetailsRows(
    showBank: Boolean, theme: POTheme, ink: Color, rows: List<Pair<String, String?>>,
    bank: Map<String, String>, kv: @Composable (String, String?) -> Unit, context: android.content.Context,
) = POPaymentDetailsContent(theme, ink, { l, v -> kv(l, v) }, rows.mapNotNull { (l, v) -> v?.let { l to it } }, showBank, bank, context)

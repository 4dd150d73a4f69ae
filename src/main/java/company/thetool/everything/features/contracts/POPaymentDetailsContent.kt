/*
 * Renders a purchase order's payment details as an optional bank-details block followed by the
 * caller's label and value rows. The caller passes in the kv lambda, which draws every ordinary
 * row, so those rows get their layout from the caller. A row labelled "Checkout link" is drawn
 * here instead, as a chip showing the link's host and a button that copies the link.
 */
package company.thetool.everything.features.contracts

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import java.net.URI

@Composable
internal fun ColumnScope.POPaymentDetailsContent(
    t: POTheme,
    ink: Color,
    kv: @Composable (String, String) -> Unit,
    rows: List<Pair<String, String>>,
    showBank: Boolean,
    bank: Map<String, String>,
    context: Context,
) {
    // When showBank is false, neither the heading nor any bank field is shown.
    if (showBank) {
        // Bank fields follow the order of PurchaseOrderStore.bankKeys, with an extra notes key
        // added last. A key with no entry in bank is skipped, so only filled fields get a row.
        Text("Bank details", style = t.style(12f, FontWeight.SemiBold, ink))
        (PurchaseOrderStore.bankKeys + PurchaseOrderStore.Companion.BankKey("notes", "Notes", ""))
            .forEach { k -> bank[k.key]?.let { kv(k.label, it) } }
    }
    // Rows keep the order of the caller's list, and each row is drawn exactly once.
    rows.filter { it.second != null }.forEach { (label, value) ->
        if (label == "Checkout link" && value != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.width(104.dp), style = t.style(12f, color = ink.copy(alpha = .55f)))
                // weight(1f, false) lets the chip shrink to the remaining width without stretching
                // to fill it. The text inside uses the same weight and an ellipsis, so a long host
                // gets cut short while both icons stay visible.
                Row(
                    Modifier.height(26.dp).clip(capsule).background(POTheme.color(t.box2)).padding(horizontal = 10.dp).weight(1f, false),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A value that parses but has no host, such as a bare path, also yields null,
                    // so the text below shows the full value.
                    IconView(Icon.link, 12.dp, color = ink)
                    // Show only the link's host, falling back to the full value if it can't be parsed
                    Text(
                        runCatching { URI(value).host }.getOrNull() ?: value,
                        Modifier.weight(1f, false),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = Type.sans(12.sp, FontWeight.Medium, ink),
                    )
                    // The lambda is rebuilt only when context or value changes. A tap copies the
                    // full value, not the host that is shown, and then shows a toast.
                    val copy = remember(context, value) { { CFiles.copy(context, value); CToasts.show("Copied") } }
                    // Only the copy icon responds to taps; the rest of the chip does not.
                    Box(Modifier.tap(onTap = copy)) { IconView(Icon.copy, 12.dp, color = ink) }
                }
            }
        } else kv(label, value)
    }
}

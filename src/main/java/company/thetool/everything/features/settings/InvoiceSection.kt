/*
 * Renders invoice history from a list and a loaded flag that another component fills. It shows a
 * two-card skeleton until the flag is set, then a dashed-outline "No invoices yet." message for an
 * empty list. Otherwise it shows a single clipped card holding one InvoiceRow per invoice. Each
 * row opens its URL in a browser through the Context it was given.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.webCard

/** Invoice history: skeleton of two cards → dashed empty state → list of invoice rows. */
internal class InvoiceSection(
    private val invoicesLoaded: MutableState<Boolean>,
    private val invoices: MutableState<List<SJ>>,
    private val context: Context,
) {

    @Composable
    fun ColumnScope.Content() {
        // The loaded flag is checked first, so an empty list seen before loading completes shows
        // the skeleton rather than the empty message.
        if (!invoicesLoaded.value) {
            SettingsSkeleton(cards = 2)
        } else if (invoices.value.isEmpty()) {
            // Read into a local outside drawBehind so the draw lambda captures a plain color
            // value.
            val hairline = Palette.hairline
            Text(
                "No invoices yet.",
                style = Type.sans(14.sp, color = Palette.secondary),
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        // Intervals alternate 4dp drawn and 3dp gap, converted with toPx inside
                        // the draw scope so the current density applies.
                        val dash = PathEffect.dashPathEffect(
                            floatArrayOf(4.dp.toPx(), 3.dp.toPx())
                        )
                        // With no size or offset given, the rectangle spans the whole node;
                        // because padding comes after drawBehind in the chain, the border encloses
                        // the 24dp padding as well as the text.
                        drawRoundRect(
                            color = hairline,
                            cornerRadius = CornerRadius(12.dp.toPx()),
                            style = Stroke(width = 1.dp.toPx(), pathEffect = dash),
                        )
                    }
                    .padding(24.dp),
                textAlign = TextAlign.Center,
            )
        } else {
            Column(
                Modifier.webCard(0.dp).clip(ContinuousShape(20.dp)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A divider goes before every row except the first, so three invoices get two
                // dividers and a single invoice gets none.
                invoices.value.forEachIndexed { i, inv ->
                    if (i > 0) SettingsDivider(0.dp)
                    // remember(context) keeps each row's open-URL callback stable until the
                    // Context changes.
                    InvoiceRow(inv, remember(context) { { url: String -> openInBrowser(context, url) } })
                }
            }
        }
    }
}

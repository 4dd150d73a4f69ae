/*
 * Renders the buyer section of a purchase-order document inside the caller's column, turning each
 * buyer field that is set into one labelled row through PODocumentViewKv, in the order Name,
 * Company, Address, Email, Phone. The extension function at the end builds a new block from the
 * record, theme and ink and invokes it at once, so no state is kept between recompositions.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.features.automation.J

private class PODocumentViewBuyerBlock(
    private val theme: POTheme,
    private val ink: Color,
    private val element: J,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // Fields whose text is null are dropped, so a buyer with only an email set shows a single
        // Email row. The same label-key list is rebuilt and filtered again below to decide whether
        // the blank fallback is needed.
        listOf(
            "Name" to "buyer_name",
            "Company" to "buyer_company",
            "Address" to "buyer_address",
            "Email" to "buyer_email",
            "Phone" to "buyer_phone",
        ).filter { (_, key) -> element[key].text != null }
            .forEach { (label, key) ->
                PODocumentViewKv(
                    theme = theme,
                    ink = ink,
                    label = label,
                    value = element[key].text,
                )
            }
        // A blank line stands in when no buyer field is set.
        if (listOf(
                "Name" to "buyer_name",
                "Company" to "buyer_company",
                "Address" to "buyer_address",
                "Email" to "buyer_email",
                "Phone" to "buyer_phone",
            ).filter { (_, key) -> element[key].text != null }
                .isEmpty()
        ) {
            Text(
                text = " ",
                style = theme.style(
                    12f,
                    color = ink,
                ),
            )
        }
    }
}

@Composable
internal fun ColumnScope.buyerContent(r: J, theme: POTheme, ink: Color) = PODocumentViewBuyerBlock(theme, ink, r)(this)

/*
 * Renders one signer's signature panel: a party heading, a signature line, a name-and-title row
 * and a date line. The heading takes the seller or buyer company from the record according to the
 * signer's side. The lines and the name row come from the signer itself.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import company.thetool.everything.features.automation.J

private class PODocumentViewSignerBlock(
    private val signer: PurchaseOrderStore.Signer,
    private val element: J,
    private val theme: POTheme,
    private val ink: Color,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // Any side other than exactly "seller" is treated as the buyer. A null company name falls
        // back to "Supplier" or "Customer".
        Text(
            text = if (signer.side == "seller") (element["seller_company"].text
                ?: "Supplier") else (element["buyer_company"].text ?: "Customer"),
            style = theme.style(13f, FontWeight.SemiBold, ink),
        )
        // The line counts as filled only when the signer's email contains "@". A null email
        // becomes an empty string and leaves the line unfilled.
        PODocumentViewSignLine(
            theme = theme,
            ink = ink,
            label = "Signature:",
            filled = signer.email.orEmpty().contains("@"),
            ghost = "SIGN HERE",
            14477552L,
        )
        // A blank or whitespace-only name or title is dropped, and the rest are trimmed and joined
        // with a middle dot. For example, name "A" and title " CEO " give "A · CEO". If both are
        // dropped, the value is null.
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Name:",
            value = listOf(
                signer.name?.trim()?.takeIf { it.isNotEmpty() },
                signer.title?.trim()?.takeIf { it.isNotEmpty() },
            ).filterNotNull()
                .joinToString(" \u00b7 ")
                .ifEmpty { null },
        )
        PODocumentViewSignLine(
            theme = theme,
            ink = ink,
            label = "Date:",
            filled = signer.email.orEmpty().contains("@"),
            ghost = "DATE",
            14478040L,
        )
    }
}

@Composable
internal fun ColumnScope.signerContent(signer: PurchaseOrderStore.Signer, r: J, theme: POTheme, ink: Color) = PODocumentViewSignerBlock(signer, r, theme, ink)(this)

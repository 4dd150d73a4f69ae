/*
 * Renders the seller section as five labelled rows in a fixed order: company, address, contact
 * name, email and phone. Each value is read directly from the record's matching seller_ field.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.features.automation.J

private class PODocumentViewSellerBlock(
    private val element: J,
    private val theme: POTheme,
    private val ink: Color,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // Unlike the buyer block, these rows are not filtered, so each one is emitted even when
        // its field is null. The Name label shows seller_company, while seller_name appears under
        // Contact Name.
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Name",
            value = element["seller_company"].text,
        )
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Address",
            value = element["seller_address"].text,
        )
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Contact Name",
            value = element["seller_name"].text,
        )
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Email",
            value = element["seller_email"].text,
        )
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Phone",
            value = element["seller_phone"].text,
        )
    }
}

@Composable
internal fun ColumnScope.sellerContent(r: J, theme: POTheme, ink: Color) = PODocumentViewSellerBlock(r, theme, ink)(this)

/*
 * Renders a purchase order's bill-to block as five labelled rows, each drawn by kv from one buyer
 * field of p.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.features.automation.J

@Composable
internal fun ColumnScope.PODocumentViewBillTo(p: J, t: POTheme, ink: Color) {
    // Rows appear in the order of these calls.
    kv(t, ink, "Name", p["buyer_company"].text)
    kv(t, ink, "Address", p["buyer_address"].text)
    kv(t, ink, "Contact Name", p["buyer_name"].text)
    kv(t, ink, "Email", p["buyer_email"].text)
    kv(t, ink, "Phone", p["buyer_phone"].text)
}

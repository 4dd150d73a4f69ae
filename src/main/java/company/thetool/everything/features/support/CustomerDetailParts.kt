package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette

// The customer detail's invoice summary cells and row marks, drawn by CustomerDetailBody.

/** Invoice count, with the total issued under it. */
@Composable
internal fun InvoiceCountCell(rows: Int, issuedTotal: Double, currency: String) {
    SupportKpi("Invoices", "$rows", sub = "${SupportFormat.cents(issuedTotal, currency)} issued", compact = true)
}

/** The amount still owed; amber while anything is open. */
@Composable
internal fun OverdueCell(hasOpen: Boolean, openTotal: Double, currency: String) {
    SupportKpi(
        "Outstanding", SupportFormat.cents(openTotal, currency), compact = true,
        valueColor = if (hasOpen) SupportColors.amber.current() else Palette.ink,
    )
}

@Composable
internal fun InvoiceCountSummary(openCount: Int) {
    SupportKpi(
        "Status",
        when (openCount) { 0 -> "All paid"; 1 -> "1 to collect"; else -> "$openCount to collect" },
        compact = true,
    )
}

/** A contact row's mark: the contact's avatar. */
@Composable
internal fun ContactLineContent(contact: CustomerContact) = CustomerContactAvatar(contact)

/** A contract row's mark: a document icon. */
@Composable
internal fun DocumentLineContent() = IconView(Icon.file, 18.dp, tint = Palette.secondary)

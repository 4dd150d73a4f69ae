/*
 * Lays out a contract document's linked companies as tappable chips, followed by a "Company" add
 * pill. Removing a chip passes the record, the current list and its callback to the shared unlink
 * helper. The pill only writes the company kind into the picker state.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope

/* ── Companies row: one chip per linked company, then the "Company" add pill ── */

@Composable
internal fun FlowRowScope.ContractCompaniesFlowContent(
    companies: List<J>,
    nav: AppNav,
    scope: CoroutineScope,
    documentId: String,
    onCompanies: (List<J>) -> Unit,
    picker: MutableState<CRecordKind?>,
) {
    // A record without id text still gets a chip, but tapping it opens nothing.
    companies.forEach { c ->
        Box(Modifier.tap { c.get("id").text?.let { nav.open("/companies/$it") } }) {
            // The label falls back to "Company" when the record has no name text.
            CChip(
                c.get("name").text ?: "Company",
                {
                    contractAssociationsCardUnlink(scope, documentId, "document_companies",
                        "company_id", c, companies, onCompanies, "Failed to unlink company")
                },
            ) { ContractCompanyChipLogo(c) }
        }
    }
    CAddPill("Company") { picker.value = CRecordKind.Company }
}

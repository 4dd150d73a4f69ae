/*
 * Lays out a contract document's linked contacts as tappable chips, followed by a "Person" add
 * pill. Removing a chip passes the record, the current list and its callback to the shared unlink
 * helper, along with the contacts join table and key.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope

/* ── Contacts row: one chip per linked contact, then the "Person" add pill ── */

@Composable
internal fun FlowRowScope.ContractContactsFlowContent(
    contacts: List<J>,
    nav: AppNav,
    scope: CoroutineScope,
    documentId: String,
    onContacts: (List<J>) -> Unit,
    picker: MutableState<CRecordKind?>,
) {
    // Tapping opens /people/<id> only when the record has id text; otherwise the tap does nothing.
    contacts.forEach { c ->
        Box(Modifier.tap { c.get("id").text?.let { nav.open("/people/$it") } }) {
            // The label tries name, then email, then the literal "Contact", so a contact with only
            // an email still shows that email.
            CChip(
                c.get("name").text
                    ?: c.get("email").text ?: "Contact",
                {
                    contractAssociationsCardUnlink(scope, documentId, "document_contacts",
                        "contact_id", c, contacts, onContacts, "Failed to unlink contact")
                },
            ) { CompanyLogo(c.get("name").text, c.get("domain").text, size = 18.dp) }
        }
    }
    CAddPill("Person") { picker.value = CRecordKind.Person }
}

/*
 * Renders the buyer part of a contract or invoice form inside the caller's column. The caller owns
 * the picker state; this code only writes a choice into it, and whoever reads that state opens the
 * matching picker. The linked person and company come from the store, and the buyer fields after
 * them are tied to store keys. The locked flag hides every button and drops the unlink actions.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
fun ColumnScope.BuyerSection(
    store: PurchaseOrderStore,
    locked: Boolean,
    invoice: Boolean,
    picker: MutableState<POPicker?>,
) {
    // Locked forms get no auto-fill button. Clicking it only sets picker.value and opens nothing
    // directly.
    if (!locked) {
        OatButton("Auto-fill from a person…", Icon.search, onClick = { picker.value = POPicker.Autofill })
    }
    Column(
        Modifier.fillMaxWidth().clip(ContinuousShape(12.dp)).background(Palette.ground).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Linked record", style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
        // Both values are read once, so the chip branches and the empty check at the end see the
        // same records.
        val person = store.linkedPerson
        val company = store.linkedCompany
        if (person != null) {
            // When locked, null is passed in place of store::unlinkPerson, so the chip gets no
            // unlink callback. The company chip below works the same way.
            CChip(person.name, if (locked) null else store::unlinkPerson) {
                LinkedPersonContent(person)
            }
        } else if (!locked) {
            OatButton("Link a person", Icon.user, onClick = { picker.value = POPicker.LinkPerson })
        }
        if (company != null) {
            CChip(company.name, if (locked) null else store::unlinkCompany) {
                LinkedCompanyContent(company)
            }
        } else if (!locked) {
            OatButton("Link a company", Icon.navCompanies, onClick = { picker.value = POPicker.LinkCompany })
        }
        // This text appears only when the form is locked and nothing is linked. When the form is
        // unlocked, the link buttons take this place.
        if (locked && person == null && company == null) Text("Not linked to a record.", style = Type.caption)
    }
    field(store, locked, "", "buyer_company", "Company")
    field(store, locked, "", "buyer_address", "Address", multiline = true)
    field(store, locked, "", "buyer_name", "Contact name")
    // The email field is the only one with a non-empty third argument. Its text depends on
    // invoice, for example "needed to send the invoice".
    field(store, locked, if (invoice) "needed to send the invoice" else "needed to send for signature", "buyer_email", "Email", keyboardType = KeyboardType.Email)
    field(store, locked, "", "buyer_phone", "Phone", keyboardType = KeyboardType.Phone)
}

/*
 * Lazy-list item that shows the contract's tags, contacts and companies in one associations card.
 * Each callback replaces the whole list in its state holder, and that new value flows back into
 * the card on the next recomposition.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.features.automation.J

@Composable
internal fun LazyItemScope.ContractAssociationsItem(
    id: String,
    tagsState: MutableState<List<J>>,
    contactsState: MutableState<List<J>>,
    companiesState: MutableState<List<J>>,
) {
    ContractAssociationsCard(
        contractId = id,
        tags = tagsState.value, contacts = contactsState.value, companies = companiesState.value,
        onTags = { tagsState.value = it }, onContacts = { contactsState.value = it }, onCompanies = { companiesState.value = it },
    )
}

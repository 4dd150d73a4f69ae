/*
 * Delegates loading of the contract detail screen to loadContractDetailScreenState, passing the id
 * and every state holder by position in the same order, with no logic of its own.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.automation.J

suspend fun loadContractDetailScreen(
    id: String,
    missing: MutableState<Boolean>,
    redirectPO: MutableState<String?>,
    doc: MutableState<J?>,
    po: MutableState<J?>,
    recipients: MutableState<List<J>>,
    audit: MutableState<List<J>>,
    cc: MutableState<List<J>>,
    tags: MutableState<List<J>>,
    contacts: MutableState<List<J>>,
    companies: MutableState<List<J>>,
    customer: MutableState<J?>,
    myEmail: MutableState<String>,
    editingField: MutableState<String?>,
    title: MutableState<String>,
    descriptionText: MutableState<String>,
    signingOrigin: MutableState<String>,
) {
    // Arguments are positional, so reordering parameters in either function would silently swap
    // same-typed states such as doc and po, or title and signingOrigin.
    loadContractDetailScreenState(
        id,
        missing,
        redirectPO,
        doc,
        po,
        recipients,
        audit,
        cc,
        tags,
        contacts,
        companies,
        customer,
        myEmail,
        editingField,
        title,
        descriptionText,
        signingOrigin,
    )
}

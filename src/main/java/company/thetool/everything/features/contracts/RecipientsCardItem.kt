/*
 * Lazy-list item that wraps the recipient list in a card. The card title shows the current number
 * of recipients. All shared state holders, plus the copied and busy states used by the copy
 * action, go unchanged to RecipientsCardContent, which can read and write them.
 */
package company.thetool.everything.features.contracts

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.AppNav

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.RecipientsCardItem(
    recipientsState: MutableState<List<J>>,
    id: String,
    status: String,
    nav: AppNav,
    scope: CoroutineScope,
    missingState: MutableState<Boolean>,
    redirectPOState: MutableState<String?>,
    docState: MutableState<J?>,
    poState: MutableState<J?>,
    auditState: MutableState<List<J>>,
    ccState: MutableState<List<J>>,
    tagsState: MutableState<List<J>>,
    contactsState: MutableState<List<J>>,
    companiesState: MutableState<List<J>>,
    customerState: MutableState<J?>,
    myEmailState: MutableState<String>,
    editingFieldState: MutableState<String?>,
    titleState: MutableState<String>,
    descriptionTextState: MutableState<String>,
    signingOriginState: MutableState<String>,
    confirmState: MutableState<CConfirm?>,
    context: Context,
    copiedState: MutableState<String?>,
    busyState: MutableState<String?>,
) {
    // The title reads the list size on each recomposition, so replacing the list updates it. Three
    // recipients give "Recipients (3)", and an empty list gives "Recipients (0)".
    CCard("Recipients (${recipientsState.value.size})") {
        // The arguments line up one to one with this item's parameters, except that id becomes
        // contractId. Because the state holders themselves are passed, edits made inside the card
        // update the same states that other items read.
        RecipientsCardContent(
            contractId = id,
            status = status,
            recipientsState = recipientsState,
            nav = nav,
            scope = scope,
            missingState = missingState,
            redirectPOState = redirectPOState,
            docState = docState,
            poState = poState,
            auditState = auditState,
            ccState = ccState,
            tagsState = tagsState,
            contactsState = contactsState,
            companiesState = companiesState,
            customerState = customerState,
            myEmailState = myEmailState,
            editingFieldState = editingFieldState,
            titleState = titleState,
            descriptionTextState = descriptionTextState,
            signingOriginState = signingOriginState,
            confirmState = confirmState,
            context = context,
            copiedState = copiedState,
            busyState = busyState,
        )
    }

}

/*
 * Lazy-list item that counts the recipients who have not signed and lays out the recipient chips
 * in a wrapping row. It passes the contract data, navigation, coroutine scope and every shared
 * state holder on to ContractRecipientChips. The chips can read and write those holders directly,
 * so their changes reach other items that share the same states.
 */
package company.thetool.everything.features.contracts

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Metrics

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.RecipientChipsItem(
    external: Boolean,
    status: String,
    nav: AppNav,
    id: String,
    scope: CoroutineScope,
    context: Context,
    d: J,
    recipientsState: MutableState<List<J>>,
    busyState: MutableState<String?>,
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
) {
    // Reading recipientsState.value here makes this item recompose whenever the recipient list is
    // replaced, so the unsigned count stays current.
    val recipients = recipientsState.value
    // A recipient counts unless its status text is exactly "signed". For example, three recipients
    // with statuses signed, pending and declined give 2, and an empty list gives 0.
    val unsignedCount = recipients.count { it["status"].text != "signed" }

    // Recipient chips row; [external] and the unsigned count are handed to the chips.
    FlowRow(
        Modifier.padding(horizontal = Metrics.gutter, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The MutableState objects are passed as they are, not their current values, so any writes
        // the chips make land in the shared holders; id is passed on as contractId.
        ContractRecipientChips(
            external = external,
            status = status,
            nav = nav,
            contractId = id,
            scope = scope,
            unsignedCount = unsignedCount,
            context = context,
            d = d,
            recipientsState = recipientsState,
            busyState = busyState,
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
        )
    }

}

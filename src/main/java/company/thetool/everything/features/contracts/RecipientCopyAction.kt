/*
 * Forwards the copy-button tap to copyContractRecipient with the same arguments in the same order.
 */
package company.thetool.everything.features.contracts

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/** Tap action of a recipient row's copy button. */
internal fun copyRecipient(
    context: Context, text: String, recipientId: String,
    json: JsonElement, scope: CoroutineScope,
    copiedState: MutableState<String?>,
    busyState: MutableState<String?>,
) {
    // The copied and busy state holders are passed through unchanged, so the callee's updates
    // reach their owners.
    copyContractRecipient(context, text, recipientId, json, scope, copiedState, busyState)
}

/*
 * Deletes a CC recipient by id, then gives onChange the items whose id text differs from it; on
 * failure it shows an error toast and drops the id from hidden.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.automation.J

suspend fun removeCcRecipient(
    cid: String,
    onChange: (List<J>) -> Unit,
    items: List<J>,
    hidden: MutableState<Set<String>>,
) {
    try {
        CAPI.delete("cc_recipients", cid)
        onChange(items.filter { it["id"].text != cid })
    } catch (e: Exception) {
        CToasts.show("Failed to remove CC recipient", true)
        // Un-hide the row so it shows again after the failed delete.
        hidden.value = hidden.value - cid
    }
}

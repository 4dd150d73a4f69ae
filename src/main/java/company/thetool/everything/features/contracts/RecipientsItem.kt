/*
 * Wraps the recipients content in a CCard whose title carries the count, for example "Recipients
 * (3)" for three entries.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import company.thetool.everything.features.automation.JsonValue

@Composable
internal fun LazyItemScope.RecipientsItem(recipients: List<JsonValue>, me: JsonValue) {
    CCard("Recipients (${recipients.size})") {
        RecipientsCardContent(recipients, me)
    }
}

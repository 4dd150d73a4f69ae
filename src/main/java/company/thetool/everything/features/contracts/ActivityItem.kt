/*
 * Wraps the activity content in a CCard titled "Activity", so the whole card is emitted as one
 * lazy list item.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import company.thetool.everything.features.automation.JsonValue

@Composable
internal fun LazyItemScope.ActivityItem(audit: List<JsonValue>, recipients: List<JsonValue>) {
    CCard("Activity") {
        ActivityCardContent(audit, recipients)
    }
}

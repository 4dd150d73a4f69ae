/*
 * Renders the activity card body by passing the audit entries and recipients unchanged to
 * ContractAuditTimeline.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import company.thetool.everything.features.automation.JsonValue

@Composable
internal fun ColumnScope.ActivityCardContent(audit: List<JsonValue>, recipients: List<JsonValue>) {
    ContractAuditTimeline(audit, recipients)
}

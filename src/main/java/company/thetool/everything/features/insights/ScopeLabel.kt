/*
 * Shows the display name paired with the selected scope id, or the raw id if no pair matches; when
 * ids repeat, toMap keeps the last pair's name.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ScopeLabel(
    scopes: List<Pair<String, String>>,
    scopeDelegate: MutableState<String>,
) {
    InsightMenuLabel(
        text = scopes.toMap()[scopeDelegate.value] ?: scopeDelegate.value,
        value = true,
        trailingMenu = true,
    )
}

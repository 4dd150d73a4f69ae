/*
 * Bundles the four picker-related Compose states and, when invoked as a suspend call, hands them
 * all to googleAdsIntegrationViewOpenPicker, which does the picker-opening work.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class GoogleAdsOpenPickerAction(
    private val loadingAccounts: MutableState<Boolean>,
    private val accounts: MutableState<List<JsonNode>>,
    private val status: MutableState<JsonNode?>,
    private val pickerOpen: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        googleAdsIntegrationViewOpenPicker(loadingAccounts, accounts, status, pickerOpen)
    }
}

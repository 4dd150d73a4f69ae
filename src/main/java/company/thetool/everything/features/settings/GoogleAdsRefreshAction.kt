/*
 * Holds a coroutine scope plus five shared Compose states and, because it implements () -> Unit,
 * can be passed as a plain click callback; each call forwards everything to
 * googleAdsIntegrationViewRefresh.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class GoogleAdsRefreshAction(
    private val scope: CoroutineScope,
    private val loadingAccounts: MutableState<Boolean>,
    private val accounts: MutableState<List<JsonNode>>,
    private val status: MutableState<JsonNode?>,
    private val pickerOpen: MutableState<Boolean>,
    private val savingWrite: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        googleAdsIntegrationViewRefresh(scope, loadingAccounts, accounts, status, pickerOpen, savingWrite)
    }
}

/*
 * Loads the finance data through the model, and loads banking data as well only when the selected
 * tab is "banking".
 */
package company.thetool.everything.features.finance

import androidx.compose.runtime.MutableState

internal class FinanceLoadTask(
    private val model: FinanceModel,
    private val tab: MutableState<String>,
) {
    suspend fun run() {
        model.load()
        if (tab.value == "banking") model.loadBanking()
    }
}

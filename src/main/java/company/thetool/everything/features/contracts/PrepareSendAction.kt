package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Stable lambda of the Prepare setup sheet; runs the prepare step with the captured fields,
 * scope, feedback states and callback.
 */
internal class PrepareSendAction(
    val list: List<PrepField>,
    val scope: CoroutineScope,
    val prepError: MutableState<String>,
    val prepBusy: MutableState<Boolean>,
    val router: (Any?, Any?, Any?) -> Unit,
) : () -> Unit {
    /**
     * Each call runs the prepare step again with the list reference and states given at
     * construction.
     */
    override fun invoke() {
        runPrepare(list, scope, prepError, prepBusy, router)
    }
}

/*
 * Wraps a focus-change callback in a function object that passes its five captured values and each
 * new FocusState to onBankFocusChanged and returns that call's result.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusState

internal class BankFocusListener(
    private val store: PurchaseOrderStore,
    private val key: PurchaseOrderStore.Companion.BankKey,
    private val draft: SnapshotStateMap<*, *>,
    private val bank: Map<*, *>,
    private val focused: MutableState<*>
) : Function1<FocusState, Any?> {

    /**
     * Runs on every focus change.
     */
    override fun invoke(state: FocusState): Any? {
        return onBankFocusChanged(store, key, draft, bank, focused, state)
    }
}

/*
 * Serves as a focus listener that hands each FocusState to handleFocusChanged, together with the
 * captured states, index, callback and selected index.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class IntegrationsFocusChangedAction(
    val state: MutableState<Any?>,
    val index: Int,
    val onFocus: Function1<Int, Unit>,
    val selected: Int?,
    val state1: MutableState<Any?>,
) : Function1<FocusState, Unit> {

    override fun invoke(focusState: FocusState) {
        handleFocusChanged(
            state,
            index,
            onFocus,
            selected, state1,
            focusState
        )
    }
}

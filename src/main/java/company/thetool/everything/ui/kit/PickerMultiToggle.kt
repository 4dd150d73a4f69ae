/*
 * Bundles one option with the picker's callbacks and shared MutableState holders into a
 * no-argument function whose call forwards them to PickerKt.toggleMulti and returns its result.
 */
package company.thetool.everything.ui.kit

import androidx.compose.runtime.MutableState

class PickerMultiToggle(
    @JvmField val option: PickerOption,
    @JvmField val onSelect: Function2<*, *, *>,
    @JvmField val header: Function2<*, *, *>,
    @JvmField val onValueChange: Function1<*, *>,
    @JvmField val expandedState: MutableState<*>,
    @JvmField val selectionState: MutableState<*>,
    @JvmField val footer: Function2<*, *, *>,
    @JvmField val queryState: MutableState<*>,
    @JvmField val focusState: MutableState<*>,
    @JvmField val pendingState: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The states are held by reference, so any value toggleMulti writes to them is seen by
        // every other holder of the same objects.
        return PickerKt.toggleMulti(option, onSelect, header, onValueChange, expandedState, selectionState, footer, queryState, focusState, pendingState)
    }
}

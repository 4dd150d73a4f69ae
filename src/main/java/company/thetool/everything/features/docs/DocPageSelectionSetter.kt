/*
 * Adapts a two-int callback into writing the pair (start, end) to the selection state.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState

internal class DocPageSelectionSetter(
    private val selection: MutableState<Pair<Int, Int>?>,
) : (Int, Int) -> Unit {
    override fun invoke(start: Int, end: Int) {
        setSelection(selection, start to end)
    }
}

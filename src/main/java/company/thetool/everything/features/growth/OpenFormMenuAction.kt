/*
 * Callback that, when invoked, hands its form and the shared menuFor state to setMenuFor.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

internal class OpenFormMenuAction(private val form: FormItem, private val menuFor: MutableState<FormItem?>) : () -> Unit {
    override fun invoke() = setMenuFor(menuFor, form)
}

/*
 * Wraps load so callers can run it as one suspending call on both states.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

internal class FormsLoadAction(private val loaded: MutableState<Boolean>, private val forms: MutableState<List<FormItem>>) {
    suspend operator fun invoke() = load(loaded, forms)
}

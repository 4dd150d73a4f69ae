/*
 * Invoking it sets the shared menu flag false, hiding the menu.
 */
package company.thetool.everything.features.agent

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = false }
}

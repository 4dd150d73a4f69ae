/*
 * Invoking it sets the shared menu flag true, showing the menu.
 */
package company.thetool.everything.features.agent

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = true }
}

/*
 * Calls the supplied composable actions slot directly, with no wrapper.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable

@Composable
private fun AccountBoxActionsContent(actions: @Composable () -> Unit) {
    actions()
}

/*
 * Holds a card action's label, icon and the callback it runs.
 */
package company.thetool.everything.features.support

import company.thetool.everything.ui.kit.Icon

data class SupportCardAction(
    val label: String,
    val icon: Icon,
    val run: () -> Unit,
)

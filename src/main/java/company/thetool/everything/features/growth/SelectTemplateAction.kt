/*
 * A no-argument callback that passes its template t and the menu state to setTemplateMenu.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ

internal class SelectTemplateAction(
    private val t: SJ,
    private val templateMenu: MutableState<SJ?>,
) : () -> Unit {

    override fun invoke() {
        setTemplateMenu(templateMenu, t)
    }
}

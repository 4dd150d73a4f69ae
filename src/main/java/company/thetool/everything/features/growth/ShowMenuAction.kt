/*
 * A callable object that, when invoked, passes its captured link and the shared menuFor state to
 * setMenuFor.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

internal class ShowMenuAction(
    private val link: LinkItem,
    private val menuFor: MutableState<LinkItem?>,
) : Function0<Unit> {
    override fun invoke() {
        setMenuFor(menuFor, link)
    }
}

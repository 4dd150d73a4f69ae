/*
 * Callable that writes its captured p into the shared menuFor state, so any composable reading
 * menuFor recomposes with it.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ

internal class OpenMenuAction(private val p: SJ, private val menuFor: MutableState<SJ?>) :
    () -> Unit {
    override fun invoke() {
        menuFor.value = p
    }
}

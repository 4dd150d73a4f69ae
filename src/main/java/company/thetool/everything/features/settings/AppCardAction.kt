/*
 * Packages one app card's click as a no-argument function object.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AppCardAction(
    private val scope: CoroutineScope,
    private val model: AppsModel,
    private val slug: String,
    private val app: SJ,
    private val state: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Forwards every captured constructor value to appAction unchanged on each call.
        appAction(scope, model, slug, app, state)
    }
}

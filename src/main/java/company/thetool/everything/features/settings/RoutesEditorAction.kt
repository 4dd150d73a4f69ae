/*
 * Wraps one route-editor action as a no-argument function, so it can be passed where () -> Unit is
 * expected. Invoking it forwards every captured value to runRoutesEditorAction.
 */
package company.thetool.everything.features.settings

import kotlinx.coroutines.CoroutineScope

class RoutesEditorAction(
    val scope: CoroutineScope,
    val routes: List<SJ>,
    val i: Int,
    val model: AppsModel,
    val installId: String,
    val hook: SJ,
) : () -> Unit {
    override fun invoke() = runRoutesEditorAction(scope, routes, i, model, installId, hook)
}

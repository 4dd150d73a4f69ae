/*
 * Holds the arguments workspaceEntityClick needs so a click can be passed as a no-argument
 * function; each invoke calls it with these stored values.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class WorkspaceEntityClickAction(
    val ws: String,
    val scope: CoroutineScope,
    val entity: SJ,
    val resolved: Boolean,
    val loaded: MutableState<Boolean>,
    val entities: MutableState<List<SJ>>,
) : () -> Any? {
    override fun invoke(): Any? = run { workspaceEntityClick(ws, scope, entity, resolved, loaded, entities) }
}

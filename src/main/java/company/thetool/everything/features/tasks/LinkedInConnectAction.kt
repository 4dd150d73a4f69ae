/*
 * Packages a LinkedIn connect call as a no-argument function object that holds its arguments until
 * invoked.
 */
package company.thetool.everything.features.tasks

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class LinkedInConnectAction(
    private val name: String, private val item: TaskItem, private val scope: CoroutineScope,
    private val stateA: MutableState<*>, private val stateB: MutableState<*>,
    private val stateC: MutableState<*>, private val stateD: MutableState<*>,
    private val actions: TaskPaneActions,
) : () -> Unit {
    /**
     * Each invocation passes the same captured values to connectLinkedIn, in constructor order.
     */
    override fun invoke() = connectLinkedIn(
        name, item, scope, stateA, stateB, stateC, stateD, actions,
    )
}

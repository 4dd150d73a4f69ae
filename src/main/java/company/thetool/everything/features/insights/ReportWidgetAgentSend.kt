/*
 * Bundles a text, a snapshot list, a callback, a coroutine scope and three states into one
 * no-argument function object that passes them all to reportWidgetsLambda21 when called.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class ReportWidgetAgentSend(private val text: String, private val items: SnapshotStateList<*>, private val callback: () -> Any?, private val scope: CoroutineScope, private val state0: MutableState<*>, private val state1: MutableState<*>, private val state2: MutableState<*>) : () -> Any? {
    /**
     * Each call forwards the same captured values in the constructor's order and returns whatever
     * reportWidgetsLambda21 returns.
     */
    override fun invoke(): Any = reportWidgetsLambda21(text, items, callback, scope, state0, state1, state2)
}

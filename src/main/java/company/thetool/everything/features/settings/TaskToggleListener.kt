/*
 * Adapts a Boolean callback to onTaskToggled: each call passes the captured row, toggle states,
 * map, state and uiScope along with the new on value.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class TaskToggleListener(
    private val row: TaskToggleRow,
    private val map: MutableState<Map<String, Boolean>?>,
    private val state: MutableState<String?>,
    private val uiScope: CoroutineScope,
    private val toggleTaskList: Map<String, MutableState<Boolean>>
) : kotlin.jvm.functions.Function1<Boolean, Unit> {
  override fun invoke(on: Boolean) {
    onTaskToggled(toggleTaskList, row, uiScope, map, state, on)
  }
}

/*
 * Wraps onDealInput as a (String) -> Unit, so it can be passed wherever a text callback is
 * expected.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * text is captured as a fixed value at construction, while the MutableState holders stay shared
 * with the caller.
 */
internal class DealInputHandler(private val  scope: CoroutineScope, private val  formalBridge: MutableState<Boolean>, private val  text: String, private val  state: MutableState<Tool?>, private val  scheduledUnix: MutableState<Int>, private val  frequency: MutableState<String>) : (String) -> Unit {
    override fun invoke(p1: String): Unit {
        return onDealInput(scope = this.scope, formalBridge = this.formalBridge, text = this.text, state = this.state, scheduledUnix = this.scheduledUnix, frequency = this.frequency, p1 = p1)
    }
}

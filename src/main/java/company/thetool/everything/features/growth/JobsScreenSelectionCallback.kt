/*
 * Wraps the jobs screen selection action as a one-argument function object. invoke() forwards the
 * scope and the eight stored states in constructor order, followed by the selected value.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class JobsScreenSelectionCallback(
    private val firstState: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val secondState: MutableState<Any?>,
    private val thirdState: MutableState<Any?>,
    private val fourthState: MutableState<Any?>,
    private val intState: MutableIntState,
    private val fifthState: MutableState<Any?>,
    private val sixthState: MutableState<Any?>,
    private val seventhState: MutableState<Any?>,
) : Function1<Any?, Any?> {
    /**
     * The argument is cast to Set<*>, so callers must pass a non-null Set; anything else fails the
     * cast before the action runs.
     */
    override operator fun invoke(selected: Any?): Any? = jobsScreenSelectionAction(
        firstState, scope, secondState, thirdState, fourthState, intState, fifthState, sixthState, seventhState,
        selected as Set<*>
    )
}

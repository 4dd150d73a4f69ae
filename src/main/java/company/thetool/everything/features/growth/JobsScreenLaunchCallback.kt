/*
 * Wraps the jobs screen launch action as a Function0 object. invoke() passes the scope and the
 * eight stored states to that action in constructor order and returns its result unchanged. The
 * argument order must match that action's parameters.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class JobsScreenLaunchCallback(
    private val scope: CoroutineScope,
    private val firstState: MutableState<Any?>,
    private val secondState: MutableState<Any?>,
    private val thirdState: MutableState<Any?>,
    private val intState: MutableIntState,
    private val fourthState: MutableState<Any?>,
    private val fifthState: MutableState<Any?>,
    private val sixthState: MutableState<Any?>,
    private val seventhState: MutableState<Any?>,
) : Function0<Any?> {
    override operator fun invoke(): Any? = jobsScreenLaunchAction(
        scope, firstState, secondState, thirdState, intState, fourthState, fifthState, sixthState, seventhState
    )
}

package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

/**
 * Callback that passes its job and the menuFor state to setMenuFor when invoked.
 */
internal class SetMenuForJob(private val j: JobItem, private val menuFor: MutableState<JobItem?>) : () -> Unit {

    override fun invoke() {
        setMenuFor(menuFor, j)
    }
}

/*
 * Shows the empty state of the saved-jobs list as a lazy list item. When the list invokes it, it
 * renders GrowthEmpty with the jobs icon, a title, a body line and a "+ Job" action. The action is
 * a remembered callback that passes the caller-owned adding state and true to setAdding.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import company.thetool.everything.ui.kit.Icon

internal class EmptyJobsItem(private val adding: MutableState<Boolean>) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, composer: Composer, i: Int) {
        // With i = 16, 16 and 0x11 gives 16, so if the composer also allows skipping, the earlier
        // output is kept. With i = 17 the result is 17, so the body runs.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1410940298,
                    i,
                    -1,
                    "company.thetool.everything.features.growth.JobsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (JobsScreen.kt:209)"
                )
            }
            // The click handler is kept in the composition so the same instance is reused.
            composer.startReplaceGroup(1101088041)
            var onAdd = composer.rememberedValue()
            // Composer.Empty means nothing is stored in this slot yet. The lambda is built once,
            // and later recompositions get the same instance back.
            if (onAdd === Composer.Empty) {
                onAdd = { setAdding(adding, true) }
                composer.updateRememberedValue(onAdd)
            }
            @Suppress("UNCHECKED_CAST")
            val onAddAction = onAdd as () -> Unit
            composer.endReplaceGroup()
            GrowthEmpty(
                icon = Icon.navJobs,
                title = "No saved jobs yet",
                body = "Add a job you're interested in to start tracking it.",
                action = "+ Job" to onAddAction,
                composer,
                3510,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

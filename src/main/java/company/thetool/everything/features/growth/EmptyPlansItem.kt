/*
 * Shows the empty state for a lazy list with no plans. Its "+ Plan" action calls createPlan with
 * the held scope and nav and a null third argument.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import kotlinx.coroutines.CoroutineScope

internal class EmptyPlansItem(
    private val scope: CoroutineScope,
    private val nav: AppNav,
) {

    @Composable
    fun LazyItemScope.Content() {
        GrowthEmpty(
            icon = Icon.navPlans, title = "No plans yet",
            body = "Build a shared action plan with a customer: stages, steps and the tasks on both sides.",
            action = "+ Plan" to remember(scope, nav) { { createPlan(scope, nav, null) } },
        )
    }
}

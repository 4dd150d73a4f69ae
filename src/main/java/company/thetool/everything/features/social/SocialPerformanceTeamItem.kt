/*
 * Shows the team section as one lazy-list entry.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject

internal class SocialPerformanceTeamItem(
    private val data: JsonObject?,
    private val skeleton: Boolean,
    private val period: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The period is read here during composition, so changing it recomposes this entry with
        // the new value.
        Team(data, skeleton, period.intValue)
    }
}

/*
 * Adapts the meetings FilterButton into a no-argument composable lambda, with the active flag
 * fixed when the object is built.
 */
package company.thetool.everything.features.media

import androidx.compose.runtime.Composable
import company.thetool.everything.features.meetings.FilterButton

/** Content for the filter button. */
internal class FilterButtonContent(
    private val active: Boolean,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        FilterButton(active)
    }
}

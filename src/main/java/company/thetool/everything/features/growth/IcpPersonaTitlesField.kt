/*
 * Shows a tag input for job titles. Each change puts the whole new list from the callback into the
 * caller's state.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class IcpPersonaTitlesField(
    private val titlesDelegate: MutableState<List<String>>
) {
    @Composable
    operator fun invoke() {
        var titles by titlesDelegate
        FormTags("Add a title", titles) {
            titles = it
        }
    }
}

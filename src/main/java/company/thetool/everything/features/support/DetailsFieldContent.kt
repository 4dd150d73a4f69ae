/*
 * Renders the details input, which spans several lines and is at least three lines tall, and
 * writes each edit back to the shared details state.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.ui.kit.BrandField

internal class DetailsFieldContent(private val details: MutableState<String>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The change callback is remembered, so every recomposition passes the same lambda
        // instance.
        BrandField(
            value = details.value,
            onValueChange = remember { { value: String -> details.value = value } },
            placeholder = "Details…",
            singleLine = false,
            minLines = 3,
        )
    }
}

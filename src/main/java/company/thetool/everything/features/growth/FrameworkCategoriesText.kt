/*
 * Composable callable that shows the category names as one comma-separated line of muted text.
 */
package company.thetool.everything.features.growth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class FrameworkCategoriesText(
    private val categories: MutableState<List<String>>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The state is read inside invoke, so the text recomposes when it changes; an empty list
        // shows an empty string.
        Text(
            categories.value.joinToString(", "),
            style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.7f)),
        )
    }
}

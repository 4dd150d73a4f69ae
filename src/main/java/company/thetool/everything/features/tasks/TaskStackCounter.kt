/*
 * Shows the stack position label in 13 sp medium white text at 90% opacity. For example,
 * zero-based index 2 of five items reads "3 / 5".
 */
package company.thetool.everything.features.tasks

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Type

internal class TaskStackCounter(
    private val model: TaskStackModel,
) {
    /**
     * targetState is the zero-based index to display. The total comes from the model given at
     * construction, not from the animated state.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, targetState: Int) {
        Text(
            text = "${targetState + 1} / ${model.items.size}",
            style = Type.sans(13.sp, FontWeight.Medium, Color.White.copy(alpha = 0.9f)),
        )
    }
}

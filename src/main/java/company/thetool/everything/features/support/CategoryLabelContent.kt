/*
 * Shows the chosen ticket category inside a row, either as a colored dot followed by its name, or
 * as a muted "None" when nothing matches.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class CategoryLabelContent(
    private val loadedCategories: MutableState<List<TicketCategory>>,
    private val categoryId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The lookup by id runs on every recomposition, and both a null id and an id missing from
        // the loaded list give null here.
        val selected = loadedCategories
            .value
            .firstOrNull { it.id == categoryId.value }
        if (selected != null) {
            SupportDot(selected.color)
            // The name is kept to one ellipsized line, so a long category name cannot widen the
            // row.
            Text(
                text = selected.name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Type.sans(size = 15.sp, color = Palette.ink),
            )
        } else {
            Text(
                text = "None",
                style = Type.sans(size = 15.sp, color = Palette.secondary),
            )
        }
    }
}

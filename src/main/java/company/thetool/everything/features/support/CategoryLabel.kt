/*
 * Renders the category selector's anchor by wrapping the category label content in SelectLabel,
 * passing the shared category list and selected id through.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CategoryLabel(
    private val loadedCategories: MutableState<List<TicketCategory>>,
    private val categoryId: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SelectLabel { CategoryLabelContent(loadedCategories, categoryId)(this) }
    }
}

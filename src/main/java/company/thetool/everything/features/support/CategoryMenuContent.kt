/*
 * Builds the category dropdown, using the current category label as the menu anchor. The menu
 * lists an entry that clears the choice, followed by every loaded category. Choosing an entry
 * writes straight into the shared categoryId state, and both the label and the selected markers
 * read that state.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.MenuScope

internal class CategoryMenuContent(
    private val loadedCategories: MutableState<List<TicketCategory>>,
    private val categoryId: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val anchor = CategoryLabel(loadedCategories, categoryId)
        // A "None" entry clears the category, followed by one entry per loaded category.
        val content = remember { { menu: MenuScope ->
            menu.item(
                label = "None",
                selected = categoryId.value == null,
                onClick = { categoryId.value = null },
            )
            // The remembered lambda reads loadedCategories.value each time the menu content runs,
            // so categories loaded after the first composition are still listed.
            for (category in loadedCategories.value) {
                menu.item(
                    label = category.optionLabel,
                    selected = category.id == categoryId.value,
                    onClick = {
                        categoryId.value = category.id
                    },
                )
            }
        } }
        GlassMenu(anchor = anchor, content = content)
    }
}

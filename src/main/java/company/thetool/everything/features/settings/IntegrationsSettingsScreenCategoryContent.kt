/*
 * Draws one chip per integration category, bound to the shared category state; clicking a chip
 * selects it.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun IntegrationsSettingsScreenCategoryContent(category: MutableState<String>) {
    for (categoryName in SettingsIntegration.categories) {
        // The "All" chip counts every integration and the others count only matches. For example,
        // 10 items with 3 in Email show 10 and 3.
        ChoiceChip(
            title = categoryName,
            count = if (categoryName == "All") SettingsIntegration.all.size else SettingsIntegration.all.count { it.category == categoryName },
            selected = category.value == categoryName,
            onClick = { category.value = categoryName },
        )
    }
}
